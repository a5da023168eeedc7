/*
 * Checks that the viewResourcePlan menu command, sent on a section of a resource plan in the
 * workbench, opens that plan's bill and records the command in the gantt log. The plan has two
 * sections on one work centre. The test sends the event, reads the child form that opened, and
 * then queries mpdm_gantt_log by bill number, command number and workbench form id.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ViewResourcePlanCommandTest {

    @Test
    void detailOpensThePlanOfTheSectionAndLogsItsNumber() {
        Object center = Workbench.base("mpdm_workcenter_info", "VRP-WC1", "Hangar VRP1");
        DynamicObject plan = Workbench.plan("VRP-RP1", "A", new Object[] {center, 2, 4}, new Object[] {center, 4, 7});
        ListView view = Workbench.open("pmpd_resourceplan_wb");

        // The event targets the second section (days 4 to 7), so the bill that opens must come
        // from the plan that owns the clicked section, not from its first section.
        GanttCommandUtils.sendMenuEvent(view, "viewResourcePlan", Workbench.section(plan, 1));

        FormView bill = Workbench.child(view);
        assertEquals("pmpd_resourceplan", bill.getFormShowParameter().getFormId());
        assertEquals("VRP-RP1", bill.getModel().getValue("billno"));
        // The log entry is written under the workbench form id, not the id of the bill that was
        // opened.
        assertTrue(QueryServiceHelper.exists("mpdm_gantt_log", new QFilter[] {new QFilter("billno", "=", "VRP-RP1"),
            new QFilter("number", "=", "viewResourcePlan"), new QFilter("billformid", "=", "pmpd_resourceplan_wb")}));
    }
}
