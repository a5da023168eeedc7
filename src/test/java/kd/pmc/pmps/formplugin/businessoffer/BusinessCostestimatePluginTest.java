/*
 * Checks the cost-estimate bill pmps_biscostestimate: header totals kept from its cost lines,
 * copying another estimate through the referbisestimate button, and an offer-plan lookup tied to
 * the chosen business. The line helper adds one row to the given entry and sets its amount field,
 * and that drives the sums: materielcost amount feeds datacost and manmadecost ramount feeds
 * artificialcost.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessCostestimatePluginTest {

    private static void line(IDataModel model, String entry, String amountField, Object amount) {
        int row = model.createNewEntryRow(entry);
        model.setValue(amountField, amount, row);
    }

    @Test
    void referringAnEstimateCopiesItsHeaderAndLines() {
        String billno = PmpsRecords.unique("CE-SRC");
        FormView source = PmpsRecords.newBill("pmps_biscostestimate", "billno", billno, "explain", "Base estimate", "productno", "P-1");
        line(source.getModel(), "materielcost", "amount", 100);
        line(source.getModel(), "materielcost", "amount", 20);
        line(source.getModel(), "manmadecost", "ramount", 40);
        // 100 + 20 = 120 is in datacost before saving, so the copy can later be compared against a
        // known total.
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) source.getModel().getValue("datacost")));
        PmpsRecords.run(source, "save");

        FormView estimate = PmpsRecords.newBill("pmps_biscostestimate");
        ((Toolbar) estimate.getControl("tbmain")).itemClick("referbisestimate", "referbisestimate");
        // The button opens a list of estimates; selecting the source number and returning the rows
        // hands that estimate back to the new bill.
        ListView list = (ListView) Host.current();
        list.select(billno);
        list.returnSelectedRows();

        IDataModel model = estimate.getModel();
        assertEquals("Base estimate", model.getValue("explain"));
        assertEquals("P-1", model.getValue("productno"));
        // Totals and both entries arrive copied, with rows in source order, so the second
        // materielcost row holds 20.
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) model.getValue("datacost")));
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) model.getValue("artificialcost")));
        assertEquals(2, model.getEntryRowCount("materielcost"));
        assertEquals(1, model.getEntryRowCount("manmadecost"));
        assertEquals(0, new BigDecimal(20).compareTo((BigDecimal) model.getValue("amount", 1)));
    }

    @Test
    void offerPlansFollowTheChosenBusiness() {
        Object first = PmpsRecords.opportunity(PmpsRecords.unique("CE-B1"), "0").getModel().getDataEntity().getPkValue();
        Object second = PmpsRecords.opportunity(PmpsRecords.unique("CE-B2"), "0").getModel().getDataEntity().getPkValue();
        Object plan = PmpsRecords.run(PmpsRecords.newBill("pmps_businessofferplan", "billno", PmpsRecords.unique("CE-PLAN"),
                "number", PmpsRecords.unique("N"), "manageorg", PmpsRecords.org("Plans"), "businessno", first), "save");
        FormView estimate = PmpsRecords.newBill("pmps_biscostestimate");

        // With no business chosen, the offer-plan lookup offers nothing.
        assertTrue(estimate.f7("offerplan", -1).isEmpty());
        estimate.f7("businessno", -1);
        estimate.f7Select(first);
        List<Object> plans = estimate.f7("offerplan", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(plan), plans);
        estimate.f7Select(plan);

        // Picking the same business again keeps the chosen plan, while switching to second, which
        // has no plan here, clears it.
        estimate.f7("businessno", -1);
        estimate.f7Select(first);
        assertEquals(plan, ((DynamicObject) estimate.getModel().getValue("offerplan")).getPkValue());
        estimate.f7("businessno", -1);
        estimate.f7Select(second);
        assertNull(estimate.getModel().getValue("offerplan"));
    }

    @Test
    void editingAnAmountReplacesItInTheHeaderTotal() {
        IDataModel model = PmpsRecords.newBill("pmps_biscostestimate").getModel();
        line(model, "materielcost", "amount", 100);
        line(model, "materielcost", "amount", 20);
        // Changing row 0 from 100 to 50 replaces its share: 120 − 100 + 50 = 70, not 120 + 50 =
        // 170.
        model.setValue("amount", 50, 0);

        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) model.getValue("datacost")), String.valueOf(model.getValue("datacost")));
    }
}
