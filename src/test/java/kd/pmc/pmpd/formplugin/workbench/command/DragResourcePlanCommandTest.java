/*
 * Checks dragging a bar in the pre list. Moving the main section to another centre with a later
 * start shifts every section and the plan's approach time by the same offset and moves the header
 * centre. A drop before today, or onto another centre for a plan without fixmodel, is refused with
 * an error and leaves the plan's dates unchanged. Each refusal is also written to the gantt log as
 * a failure.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class DragResourcePlanCommandTest {

    @Test
    void draggingTheMainSectionToAnotherWorkCentreMovesTheWholePlan() {
        Object from = Workbench.base("mpdm_workcenter_info", "DRG-WC1", "Hangar DRG1");
        Object to = Workbench.base("mpdm_workcenter_info", "DRG-WC2", "Hangar DRG2");
        DynamicObject plan = Workbench.plan("DRG-RP1", "A", new Object[] {from, 2, 4}, new Object[] {from, 4, 6});
        // Sets fixmodel, since the second test shows that a plan without one cannot move to
        // another centre.
        plan.set("fixmodel", Workbench.base("mpdm_maintenequipmodel", "DRG-M1", "Model DRG1"));
        SaveServiceHelper.save(new DynamicObject[] {plan});
        ListView view = Workbench.open("pmpd_resourceplan_pre");

        // Drops the main section on the other centre at day 10.
        GanttCommandUtils.sendDragEvent(view, Workbench.section(plan, 0), "pageData", String.valueOf(to), Workbench.day(10));

        // The offset runs from day 2 to day 10 and is computed from the same helper that built the
        // plan; so the first section's end of day 4 is expected at day 12 and the second's end of
        // day 6 at day 14.
        long move = Workbench.day(10).getTime() - Workbench.day(2).getTime();
        DynamicObject moved = Workbench.load(plan);
        assertEquals(to, moved.getDynamicObject("workcenter").getPkValue());
        DynamicObject first = moved.getDynamicObjectCollection("entry_repair").get(0);
        assertEquals(to, first.getDynamicObject("sectionresource").getPkValue());
        assertEquals(Workbench.day(10), first.getDate("sectionstarttime"));
        assertEquals(Workbench.day(4).getTime() + move, first.getDate("sectionendtime").getTime());
        // The second section is shifted by the same offset even though only the main section was
        // dragged.
        assertEquals(Workbench.day(6).getTime() + move, moved.getDynamicObjectCollection("entry_repair").get(1).getDate("sectionendtime").getTime());
        assertEquals(Workbench.day(10), moved.getDate("estiapproachtime"));
        // The bar is now grouped under the new centre.
        assertEquals(String.valueOf(to), Workbench.bar(view, "pageData", Workbench.section(plan, 0)).getGroupId());
    }

    @Test
    void aSectionCannotStartBeforeTodayNorGoToAnotherCentreWithoutAModel() {
        Object from = Workbench.base("mpdm_workcenter_info", "DRG-WC3", "Hangar DRG3");
        Object to = Workbench.base("mpdm_workcenter_info", "DRG-WC4", "Hangar DRG4");
        DynamicObject plan = Workbench.plan("DRG-RP2", "A", new Object[] {from, 2, 4});
        ListView view = Workbench.open("pmpd_resourceplan_pre");

        // Drops the bar on its own centre at day -1, before today.
        GanttCommandUtils.sendDragEvent(view, Workbench.section(plan, 0), "pageData", String.valueOf(from), Workbench.day(-1));
        assertTrue(view.getShown().contains("error: 不能拖动到今天之前。"), view.getShown().toString());
        // Drops it on another centre at day 3, but this plan has no fixmodel.
        GanttCommandUtils.sendDragEvent(view, Workbench.section(plan, 0), "pageData", String.valueOf(to), Workbench.day(3));
        assertTrue(view.getShown().contains("error: 资源计划“DRG-RP2”未填写检修机型，不能排入工作中心。"), view.getShown().toString());
        // Both refusals leave the approach time at day 2.
        assertEquals(Workbench.day(2), Workbench.load(plan).getDate("estiapproachtime"));
        List<DynamicObject> logs = QueryServiceHelper.query("mpdm_gantt_log", "result, failcause",
                new QFilter[] {new QFilter("billno", "=", "DRG-RP2")});
        // Each refusal writes one log row with result 0; the first row returned carries the date
        // refusal's cause.
        assertEquals(2, logs.size());
        assertTrue(logs.stream().allMatch(log -> "0".equals(log.getString("result"))), logs.toString());
        assertEquals("不能拖动到今天之前。", logs.get(0).getString("failcause"));
    }
}
