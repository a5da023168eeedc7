/*
 * Tests the nose-to-tail bill that chains resource plans of one customer: opening it from a plan,
 * picking further plans, sorting, and moving later plans when the interval days between rows
 * change. It also covers splitting chosen rows into a new bill and clearing the plans when the
 * customer changes. Plans are saved first through the resource plan form, and the bill is opened
 * with the customer and starting plan passed as custom parameters.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class NoseToTailEditPluginTest {

    /**
     * Creates and saves a resource plan through its edit form and returns its key; its approach
     * and departure times drive the interval days below.
     */
    private static Object plan(String billNo, Object customer, Object workCenter, String approach, String departure) {
        FormView view = ResourcePlanEditPluginTest.newPlan();
        view.getModel().setValue("billno", billNo);
        view.getModel().setValue("customer", customer);
        view.getModel().setValue("workcenter", workCenter);
        view.getModel().setValue("estiapproachtime", approach);
        view.getModel().setValue("estideparttime", departure);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        return view.getModel().getDataEntity().getPkValue();
    }

    /**
     * Opens a new nose-to-tail bill as if from the gantt view; the customer goes in as a string
     * while the plan key is passed as is.
     */
    private static FormView fromGantt(Object customer, Object plan) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_nosetotail");
        p.setCustomParam("customer", String.valueOf(customer));
        p.setCustomParam("resourceplan", plan);
        return Host.open(p, null);
    }

    private static Date date(FormView view, String field, int row) {
        return (Date) view.getModel().getValue(field, row);
    }

    @Test
    void plansChainedByIntervalDaysMoveTheLaterPlansAndSave() {
        Object customer = StandPlanRecords.base("bd_customer", "NTT-CUST-1");
        Object hangar = StandPlanRecords.base("mpdm_workcenter_info", "NTT-HANGAR-1");
        Object first = plan("NTT-RP-1", customer, hangar, "2031-08-01 08:00:00", "2031-08-03 18:00:00");
        Object second = plan("NTT-RP-2", customer, hangar, "2031-08-06 08:00:00", "2031-08-08 18:00:00");
        Object otherCustomer = plan("NTT-RP-X", StandPlanRecords.base("bd_customer", "NTT-CUST-X"), hangar,
                "2031-08-06 08:00:00", "2031-08-08 18:00:00");

        FormView view = fromGantt(customer, first);
        view.getModel().setValue("number", "NTT-1");
        // The starting plan fills row 0, and its work center shows in the single detail row as
        // section resource.
        assertEquals(first, ((DynamicObject) view.getModel().getValue("resourceplan", 0)).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("detailtentry"));
        assertEquals(hangar, ((DynamicObject) view.getModel().getValue("sectionresource", 0)).getPkValue());

        view.getModel().createNewEntryRow("entryentity");
        // The picker for row 1 offers only plans of the same customer and leaves out the one
        // already in row 0.
        List<Object> offered = view.f7("resourceplan", 1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(second), offered.toString());
        assertTrue(!offered.contains(first) && !offered.contains(otherCustomer), offered.toString());
        view.f7Select(second);
        // Sorting sets the gap after row 0: the first plan leaves on 08-03 and the second arrives
        // on 08-06, so 3 days.
        view.<Toolbar>getControl("advcontoolbarap").itemClick("sort", "sort");
        assertEquals(3, view.getModel().getValue("nextintervalday", 0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("issort"));

        // Raising the gap to 5 copies into row 1's preceding interval and shifts the second plan's
        // approach by 5 - 3 = 2 days, that is 2 * 86,400,000 ms.
        view.getModel().setValue("nextintervalday", 5, 0);
        assertEquals(5, view.getModel().getValue("preintervalday", 1));
        assertEquals(BusinessDataServiceHelper.loadSingle(second, "pmpd_resourceplan").getDate("estiapproachtime").getTime()
                + 2 * 86_400_000L, date(view, "estiapproachtime1", 1).getTime());
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());

        DynamicObjectCollection saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "pmpd_nosetotail").getDynamicObjectCollection("entryentity");
        assertEquals(2, saved.size());
        assertEquals(5, saved.get(0).getInt("nextintervalday"));
        assertEquals(date(view, "estiapproachtime1", 1), saved.get(1).getDate("estiapproachtime1"));
        // After saving, the customer field is locked.
        assertEquals(Boolean.FALSE, view.isEnabled("customer"));
    }

    @Test
    void breakMovesTheSelectedPlansToANewNoseToTail() {
        Object customer = StandPlanRecords.base("bd_customer", "NTT-CUST-2");
        Object hangar = StandPlanRecords.base("mpdm_workcenter_info", "NTT-HANGAR-2");
        Object first = plan("NTT-RP-3", customer, hangar, "2031-09-01 08:00:00", "2031-09-03 18:00:00");
        Object second = plan("NTT-RP-4", customer, hangar, "2031-09-05 08:00:00", "2031-09-07 18:00:00");
        FormView view = fromGantt(customer, first);
        view.getModel().setValue("number", "NTT-2");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("resourceplan", second, 1);
        view.getModel().setValue("nextintervalday", 2, 0);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        Object pk = view.getModel().getDataEntity().getPkValue();

        // Selects only row 1, the second plan, for the break.
        view.<EntryGrid>getControl("entryentity").selectRows(new int[] {1}, 1);
        view.invokeOperation("break");
        view.answerConfirm(MessageBoxResult.OK);

        // After confirming, the original bill keeps one entry; the new bill opened by the break
        // holds the second plan under the same customer, and that plan now points to the new bill.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(pk, "pmpd_nosetotail").getDynamicObjectCollection("entryentity").size());
        FormView split = Host.current();
        assertEquals("pmpd_nosetotail", split.getFormShowParameter().getFormId());
        Object splitPk = split.getModel().getDataEntity().getPkValue();
        DynamicObject created = BusinessDataServiceHelper.loadSingle(splitPk, "pmpd_nosetotail");
        assertEquals(second, created.getDynamicObjectCollection("entryentity").get(0).get("resourceplan_id"));
        assertEquals(customer, created.get("customer_id"));
        assertEquals(splitPk, BusinessDataServiceHelper.loadSingle(second, "pmpd_resourceplan").get("nosetotail_id"));
    }

    @Test
    void changingTheCustomerAsksBeforeClearingThePlans() {
        Object customer = StandPlanRecords.base("bd_customer", "NTT-CUST-3");
        Object other = StandPlanRecords.base("bd_customer", "NTT-CUST-4");
        // No work center is given, since this test checks only the customer change.
        Object first = plan("NTT-RP-5", customer, null, "2031-10-01 08:00:00", "2031-10-03 18:00:00");
        FormView view = fromGantt(customer, first);
        view.getModel().setValue("number", "NTT-3");

        view.getModel().setValue("customer", other);
        // Cancel restores the first customer and keeps the plan row.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(customer, ((DynamicObject) view.getModel().getValue("customer")).getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        view.getModel().setValue("customer", other);
        // OK keeps the new customer and empties both the plan and detail entries.
        view.answerConfirm(MessageBoxResult.OK);
        assertEquals(other, ((DynamicObject) view.getModel().getValue("customer")).getPkValue());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, view.getModel().getEntryRowCount("detailtentry"));
    }
}
