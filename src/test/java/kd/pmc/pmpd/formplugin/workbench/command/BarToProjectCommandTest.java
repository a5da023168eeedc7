/*
 * Checks the toProject bar menu on the workbench. For the plan with status A, it shows a tip and
 * writes a failed entry in the gantt log. For the plan with status C, it opens the conversion
 * dialog, whose operation parameter names that plan and the conversion rule.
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

class BarToProjectCommandTest {

    @Test
    void onlyAnAuditedPlanOpensThePushToProject() {
        Object center = Workbench.base("mpdm_workcenter_info", "B2P-WC1", "Hangar B2P1");
        DynamicObject saved = Workbench.plan("B2P-RP1", "A", new Object[] {center, 2, 4});
        DynamicObject audited = Workbench.plan("B2P-RP2", "C", new Object[] {center, 5, 8});
        ListView view = Workbench.open("pmpd_resourceplan_wb");

        GanttCommandUtils.sendMenuEvent(view, "toProject", Workbench.section(saved, 0));
        // The tip text must match exactly.
        assertTrue(view.getShown().contains("tip: 审核后的检修资源计划才能关联生成。"), view.getShown().toString());
        // The refusal is logged under the plan's bill number with result 0.
        assertTrue(QueryServiceHelper.exists("mpdm_gantt_log", new QFilter[] {new QFilter("billno", "=", "B2P-RP1"),
            new QFilter("result", "=", "0")}));

        GanttCommandUtils.sendMenuEvent(view, "toProject", Workbench.section(audited, 0));
        FormView push = Workbench.child(view);
        assertEquals("botp_convertop", push.getFormShowParameter().getFormId());
        // The operation parameter arrives as a string custom parameter and is checked by substring
        // for the plan's pk and the rule number.
        String opParam = (String) push.getFormShowParameter().getCustomParam("opparam");
        assertTrue(opParam.contains(String.valueOf(audited.getPkValue())), opParam);
        assertTrue(opParam.contains("pmpd_resourceplan_to_project"), opParam);
    }
}
