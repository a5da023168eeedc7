/*
 * Checks the "nose to tail" menu on the pre list. While no nose-to-tail record holds the plan, the
 * menu opens a new pmpd_nosetotail_popup filled with the plan's customer and with the plan in its
 * first row. Once a saved pmpd_nosetotail lists the plan in its entry, the same menu opens that
 * record by its pk.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ViewNoseToTailCommandTest {

    @Test
    void opensANewNoseToTailForThePlanAndItsCustomerOrTheOneThatHoldsThePlan() {
        Object center = Workbench.base("mpdm_workcenter_info", "N2T-WC1", "Hangar N2T1");
        Object customer = Workbench.base("bd_customer", "N2T-C1", "Customer N2T1");
        DynamicObject plan = Workbench.plan("N2T-RP1", "A", new Object[] {center, 2, 4});
        // The customer is set after the plan is created and saved again, so the popup can take it
        // from the plan.
        plan.set("customer", customer);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        ListView view = Workbench.open("pmpd_resourceplan_pre");

        GanttCommandUtils.sendMenuEvent(view, "nose to tail", Workbench.section(plan, 0));
        FormView popup = Workbench.child(view);
        assertEquals("pmpd_nosetotail_popup", popup.getFormShowParameter().getFormId());
        assertEquals(customer, ((DynamicObject) popup.getModel().getValue("customer")).getPkValue());
        assertEquals(plan.getPkValue(), ((DynamicObject) popup.getModel().getValue("resourceplan", 0)).getPkValue());
        // Closes the first popup so that the next lookup finds the form opened by the second menu
        // event.
        popup.close();

        DynamicObject nose = BusinessDataServiceHelper.newDynamicObject("pmpd_nosetotail");
        nose.set("billno", "N2T-1");
        nose.set("customer", customer);
        // The entry row points at the plan by its pk.
        nose.getDynamicObjectCollection("entryentity").addNew().set("resourceplan", plan.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {nose});
        GanttCommandUtils.sendMenuEvent(view, "nose to tail", Workbench.section(plan, 0));
        popup = Workbench.child(view);
        // The second opening shows an existing bill, so its show parameter is a BillShowParameter
        // whose pk is the saved record's.
        assertEquals(nose.getPkValue(), ((BillShowParameter) popup.getFormShowParameter()).getPkId());
    }
}
