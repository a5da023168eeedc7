/*
 * Tests the difference report list opened from a contract work pack, whose operation column offers
 * different actions per report row. shown reads the visible operation keys of a row, and the tests
 * click those operations and follow the forms they open. One test covers a card without page
 * hours, which must be maintained before select succeeds. The other covers a defect row, whose
 * create action opens a new job card prefilled from the customer and equipment passed to the pack
 * form.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class WorkPackageDifferenceReportListTest {

    /**
     * Reads the operation column of one shown row, keeps only visible items and returns their keys
     * in column order; the cast is unchecked because the row holds the column as a plain object.
     */
    @SuppressWarnings("unchecked")
    private static List<String> shown(ListView list, int row) {
        return ((List<OperationColItem>) list.getBillList().getShownRows().get(row).get("operatecolumn")).stream()
                .filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList());
    }

    /**
     * Finds the report's row by id in the list's bill list and throws an AssertionError when it is
     * absent.
     */
    private static int rowOf(ListView list, Object report) {
        return WorkPackData.rowOf(list.getBillList(), report);
    }

    @Test
    void aCardWithoutPageHoursIsMaintainedBeforeItCanBeChosen() {
        Object pack = save("pmpd_contract_workpack", "name", unique("CWP"));
        Object card = save("mpdm_mrocardroute", "number", unique("JC"), "name", "No hours");
        // The difference type holds two comma-joined values, and the entry row points at the card
        // that has no page rows.
        Object report = saveWithRows("pmpd_difference_report", null, new Object[] {"billno", unique("DR"), "workpackageid", pack,
                "differencetype", "multi,nopagehours"}, "entryentity", new Object[] {"jobcard", card});
        FormView packView = edit("pmpd_contract_workpack", pack, null);
        packView.<Toolbar>getControl("advcontoolbarap").itemClick("bar_view_diffreport", null);
        ListView list = (ListView) Host.current();
        int row = rowOf(list, report);
        // Before any choice the row offers select and maintain.
        assertEquals(java.util.Arrays.asList("select", "maintain"), shown(list, row));

        // Select fails with a tip while the card has no page hours, and the offered actions stay
        // the same.
        list.operationColumnClick("select", row);
        assertTrue(list.getShown().contains("tip: 无页面工时。"), list.getShown().toString());
        assertEquals(java.util.Arrays.asList("select", "maintain"), shown(list, row));

        // Maintain opens the job card itself as the current host form.
        list.operationColumnClick("maintain", row);
        FormView cardView = (FormView) Host.current();
        assertEquals(card, cardView.getModel().getDataEntity().getPkValue());
        // Adds one page row of 1.5 hours, so the card now has page hours.
        int page = cardView.getModel().createNewEntryRow("pageentity");
        cardView.getModel().setValue("pagesumhours", new BigDecimal("1.5"), page);
        assertTrue(cardView.invokeOperation("save").isSuccess());
        cardView.close();

        // Select now succeeds and swaps select for cancel; the row is found again by id rather
        // than by reusing the old index.
        list.operationColumnClick("select", row);
        assertEquals(java.util.Arrays.asList("cancel", "maintain"), shown(list, rowOf(list, report)));
    }

    @Test
    void aDefectCreatesAJobCardForTheCustomerAndModel() {
        Object customer = save("bd_customer", "number", unique("cus"), "name", "Customer");
        Object family = save("mpdm_maintenequipmodel", "number", unique("m1"), "name", "Family", "level", "modelone");
        // The variant sits below the family, and the unit points at the variant.
        Object model = save("mpdm_maintenequipmodel", "number", unique("m2"), "name", "Variant", "level", "modelmpdone", "parent", family);
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit", "maintenequipmodel", model);
        Object pack = save("pmpd_contract_workpack", "name", unique("CWP"));
        // A defect row that is not yet selected.
        Object report = saveWithRows("pmpd_difference_report", null, new Object[] {"billno", unique("DR"), "workpackageid", pack,
                "differencetype", "defect"}, "entryentity", new Object[] {"isselect", false});
        // Customer and equipment reach the pack form as custom params, and the created card draws
        // its customer and model from them.
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customer);
        params.put("equipmentId", unit);
        FormView packView = edit("pmpd_contract_workpack", pack, params);
        packView.<Toolbar>getControl("advcontoolbarap").itemClick("bar_view_diffreport", null);
        ListView list = (ListView) Host.current();
        int row = rowOf(list, report);
        // A defect row offers only create.
        assertEquals(java.util.Collections.singletonList("create"), shown(list, row));

        list.operationColumnClick("create", row);
        FormView cardView = (FormView) Host.current();
        assertEquals("mpdm_mrocardroute", cardView.getFormShowParameter().getFormId());
        assertEquals(customer, cardView.getModel().getDataEntity().getLong("customer_id"));
        // The model is the unit's variant, not its family.
        assertEquals(model, cardView.getModel().getDataEntity().getLong("maintenequipmodel_id"));
        cardView.getModel().setValue("number", unique("JC"));
        cardView.getModel().setValue("name", "New card");
        assertTrue(cardView.invokeOperation("save").isSuccess());
        // Querying by customer proves exactly one card was saved and that it kept the model.
        List<DynamicObject> cards = QueryServiceHelper.query("mpdm_mrocardroute", "id, maintenequipmodel",
                new QFilter[] {new QFilter("customer", "=", customer)});
        assertEquals(1, cards.size());
        assertEquals(model, cards.get(0).getLong("maintenequipmodel"));
    }
}
