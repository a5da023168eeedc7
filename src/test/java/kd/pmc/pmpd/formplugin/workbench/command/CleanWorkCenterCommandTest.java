/*
 * Checks the cleanWorkCenter menu on the pre list. After a confirmation, it clears the header work
 * centre and the main section's resource and keeps the second section's resource. It also moves
 * the main section's bar from the placed bars to the to-do bars.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class CleanWorkCenterCommandTest {

    @Test
    void confirmedCleanMovesTheMainSectionToTheToDoListAndClearsTheHeaderWorkCentre() {
        Object center = Workbench.base("mpdm_workcenter_info", "CWC-WC1", "Hangar CWC1");
        // Both sections use the same centre, so the check on the second row shows that only the
        // main section was cleared.
        DynamicObject plan = Workbench.plan("CWC-RP1", "A", new Object[] {center, 2, 4}, new Object[] {center, 4, 6});
        // The permission grant is saved before the list opens.
        Workbench.grant("2O+7V5MANJS8");
        ListView view = Workbench.open("pmpd_resourceplan_pre");

        GanttCommandUtils.sendMenuEvent(view, "cleanWorkCenter", Workbench.section(plan, 0));
        // The last message shown must be the confirmation; nothing is cleared until it is
        // answered.
        assertTrue(view.getShown().get(view.getShown().size() - 1).startsWith("confirm: 放入待排会将已排检修工作中心清空"));
        view.answerConfirm(MessageBoxResult.OK);

        // Reloads the plan to read what the confirmed clean saved.
        DynamicObject saved = Workbench.load(plan);
        assertNull(saved.get("workcenter"));
        assertNull(saved.getDynamicObjectCollection("entry_repair").get(0).get("sectionresource"));
        assertEquals(center, saved.getDynamicObjectCollection("entry_repair").get(1).getDynamicObject("sectionresource").getPkValue());
        assertNotNull(Workbench.bar(view, "todo", Workbench.section(plan, 0)));
        assertNull(Workbench.bar(view, "pageData", Workbench.section(plan, 0)));
    }
}
