/*
 * Checks the pre-scheduling gantt list: which bar menus it offers for a placed main section and
 * for an unplaced one, and that updating and closing the split dialog makes the list push fresh
 * gantt data. The work centre, the plan and the permission grant are all made through Workbench
 * before the list opens, so its first gantt data already holds the plan.
 */
package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ResourcePlanPrePluginTest {

    @Test
    void preListOffersSplitCleanAndNoseToTailAndRefreshesWhenTheSplitDialogReturns() {
        Object center = Workbench.base("mpdm_workcenter_info", "PRE-WC1", "Hangar PRE1");
        DynamicObject plan = Workbench.plan("PRE-RP1", "A", new Object[] {center, 2, 5}, new Object[] {null, 5, 8});
        Workbench.grant("2GKZZCDCQZ3B");

        ListView view = Workbench.open("pmpd_resourceplan_pre");
        assertEquals("检修主资源工作台—预排", view.getTitle());
        assertEquals(Arrays.asList("viewResourcePlan", "breakup", "cleanWorkCenter", "nose to tail"),
                Workbench.menus(Workbench.bar(view, "pageData", Workbench.section(plan, 0))));
        // The unplaced section is offered no cleanWorkCenter menu.
        assertEquals(Arrays.asList("viewResourcePlan", "breakup", "nose to tail"),
                Workbench.menus(Workbench.bar(view, "todo", Workbench.section(plan, 1))));

        GanttCommandUtils.sendMenuEvent(view, "breakup", Workbench.section(plan, 0));
        FormView split = Workbench.child(view);
        assertEquals("pmpd_resplantime", split.getFormShowParameter().getFormId());
        // Counts the messages shown so far, so the check below looks only at what came after the
        // dialog closed.
        int shown = view.getShown().size();
        split.invokeOperation("update");
        split.close();
        // The first message after the close must be a gantt push; its kind is the text before the
        // first colon.
        assertEquals("gantt", view.getShown().get(shown).split(":")[0], view.getShown().toString());
    }
}
