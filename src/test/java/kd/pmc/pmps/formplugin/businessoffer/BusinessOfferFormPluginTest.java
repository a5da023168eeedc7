/*
 * Tests the business offer bill's cost-estimate entry in three cases: picking an estimate through
 * the ebillnoid lookup, rolling material line amounts into row and header totals, and the guard
 * when no organization is set. Each test creates its records through PmpsRecords and drives the
 * form as a user would, with clicks, list selection and setValue. It then reads model values and
 * shown messages back. The estimate helper saves an estimate with known material and device
 * amounts, so the linking test can check exact totals.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessOfferFormPluginTest {

    /**
     * Saves a pmps_biscostestimate bill for org with one materielcost row of amount material and
     * one devicecost row of deviceamount device. It returns what PmpsRecords.run gives for the
     * save, which the linking test compares with eid. For example, estimate(x, org, 100, 30)
     * yields the material total 100 and the equipment total 30 checked later.
     */
    private static Object estimate(String billno, Object org, int material, int device) {
        FormView view = PmpsRecords.newBill("pmps_biscostestimate", "billno", billno, "org", org);
        int row = view.getModel().createNewEntryRow("materielcost");
        view.getModel().setValue("amount", material, row);
        row = view.getModel().createNewEntryRow("devicecost");
        view.getModel().setValue("deviceamount", device, row);
        return PmpsRecords.run(view, "save");
    }

    /**
     * Compares with compareTo, not equals, so scale is ignored: 100 and 100.00 pass here but
     * differ under equals. actual must be a BigDecimal or the cast throws, and the failure message
     * shows actual.
     */
    private static void assertAmount(int expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    /**
     * Billnos of every row the list currently shows, in row order.
     */
    private static List<String> billnos(ListView list) {
        return list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    /**
     * The foreign estimate belongs to another org, so it must not be offered. The opportunity
     * saved with status "0" supplies businessid.
     */
    @Test
    void linkingAnEstimateFillsTheRowItsLinesAndTheHeaderTotals() {
        Object org = PmpsRecords.org("Offer org");
        String linked = PmpsRecords.unique("OF-CE");
        String foreign = PmpsRecords.unique("OF-CE-OTHER");
        Object estimate = estimate(linked, org, 100, 30);
        estimate(foreign, PmpsRecords.org("Other org"), 5, 5);
        Object business = PmpsRecords.opportunity(PmpsRecords.unique("OF-B"), "0").getModel().getDataEntity().getPkValue();
        FormView offer = PmpsRecords.newBill("pmps_businessoffer", "org", org, "businessid", business);
        IDataModel model = offer.getModel();
        ((EntryGrid) offer.getControl("biscostestimate")).selectRows(model.createNewEntryRow("biscostestimate"));

        // The click opens a list of estimates, and Host.current() is then read as that list. The
        // choice lands in the grid row selected just before, row 0.
        offer.getControl("ebillnoid").click();
        ListView list = (ListView) Host.current();
        assertTrue(billnos(list).contains(linked) && !billnos(list).contains(foreign), billnos(list).toString());
        list.select(linked);
        list.returnSelectedRows();

        // Row 0 takes the estimate's pk and billno, and tdatacost takes its material total of 100.
        // The header gets datacost 100 and equipmentcost 30, from the device line. datacost is
        // locked, and the estimate's single material line is copied into materielcost.
        assertEquals(estimate, model.getValue("eid", 0));
        assertEquals(linked, model.getValue("ebillnoid", 0));
        assertAmount(100, model.getValue("tdatacost", 0));
        assertAmount(100, model.getValue("datacost"));
        assertAmount(30, model.getValue("equipmentcost"));
        assertFalse(offer.isEnabled("datacost"));
        assertEquals(1, model.getEntryRowCount("materielcost"));
        assertAmount(100, model.getValue("amount", 0));

        // Reopening the lookup after linking must no longer list the linked estimate.
        offer.getControl("ebillnoid").click();
        assertFalse(billnos((ListView) Host.current()).contains(linked));
    }

    /**
     * Row 0's tdatacost and the header datacost follow the one material line through an add, an
     * edit and a delete.
     */
    @Test
    void lineAmountsRollUpAndDeletedLinesAreTakenOff() {
        FormView offer = PmpsRecords.newBill("pmps_businessoffer");
        IDataModel model = offer.getModel();
        model.createNewEntryRow("biscostestimate");
        int line = model.createNewEntryRow("materielcost");
        model.setValue("amount", 80, line);

        assertAmount(80, model.getValue("tdatacost", 0));
        assertAmount(80, model.getValue("datacost"));

        // An edit replaces the old amount: the totals become 100, not 80 + 100 = 180.
        model.setValue("amount", 100, line);
        assertAmount(100, model.getValue("tdatacost", 0));
        assertAmount(100, model.getValue("datacost"));

        // Removing the only line brings both totals back to 0.
        model.deleteEntryRow("materielcost", line);
        assertAmount(0, model.getValue("tdatacost", 0));
        assertAmount(0, model.getValue("datacost"));
    }

    @Test
    void estimatesCannotBeChosenWithoutAnOrganization() {
        FormView offer = PmpsRecords.newBill("pmps_businessoffer");

        // With no org set, the click must not open a list: the offer stays current and an error
        // message is shown.
        offer.getControl("ebillnoid").click();

        assertSame(offer, Host.current());
        assertTrue(offer.getShown().contains("error: 请选择项目组织。"), offer.getShown().toString());
    }
}
