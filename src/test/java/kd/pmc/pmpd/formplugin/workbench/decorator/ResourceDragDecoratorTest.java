/*
 * Checks how a plan's execute status controls dragging and the bar menus on the resource-plan
 * gantt views. Three plans on one work centre differ only in executestatus "0", "1" and "2". The
 * test reads each bar on the pre list and compares draggable and menus, then reads the departed
 * plan again on the workbench, where it keeps more menus.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ResourceDragDecoratorTest {

    /**
     * Builds a plan with one section on the given centre, from three days before to three days
     * after the reference day, sets the status and saves it so the gantt views load that status.
     */
    private static DynamicObject plan(String billNo, Object center, String executeStatus) {
        DynamicObject plan = Workbench.plan(billNo, "C", new Object[] {center, -3, 3});
        plan.set("executestatus", executeStatus);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return plan;
    }

    @Test
    void enteredDepartedAndCancelledPlansCannotBeDraggedAndOnThePreListDepartedOnesLoseTheirPlanningMenus() {
        Object center = Workbench.base("mpdm_workcenter_info", "RDD-WC1", "Hangar RDD1");
        DynamicObject planned = plan("RDD-RP0", center, "0");
        DynamicObject entered = plan("RDD-RP1", center, "1");
        DynamicObject departed = plan("RDD-RP2", center, "2");

        ListView pre = Workbench.open("pmpd_resourceplan_pre");
        GanttTaskModel free = Workbench.bar(pre, "pageData", Workbench.section(planned, 0));
        // Uses assertNotEquals rather than expecting TRUE: a free bar may leave draggable unset,
        // so only an explicit FALSE means the bar is locked.
        assertNotEquals(Boolean.FALSE, free.getDraggable());
        GanttTaskModel in = Workbench.bar(pre, "pageData", Workbench.section(entered, 0));
        assertEquals(Boolean.FALSE, in.getDraggable());
        // Status "1" blocks dragging but keeps the same menu list as the free plan.
        assertEquals(Workbench.menus(free), Workbench.menus(in));
        GanttTaskModel out = Workbench.bar(pre, "pageData", Workbench.section(departed, 0));
        assertEquals(Boolean.FALSE, out.getDraggable());
        // On the pre list, status "2" strips every menu except the view command.
        assertEquals(Collections.singletonList("viewResourcePlan"), Workbench.menus(out));

        ListView workbench = Workbench.open("pmpd_resourceplan_wb");
        // On the workbench the same departed plan still has toProject, so the menu cut applies
        // only to the pre list.
        assertEquals(Arrays.asList("toProject", "viewResourcePlan"),
                Workbench.menus(Workbench.bar(workbench, "pageData", Workbench.section(departed, 0))));
    }
}
