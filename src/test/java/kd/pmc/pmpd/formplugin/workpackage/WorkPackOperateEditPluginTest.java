/*
 * Exercises the manage record form: its project list, its execute pack list and the toolbar
 * actions on packs. Each test saves its own records with the shared helpers and opens the manage
 * record for editing. It then drives toolbar clicks, list selections and dialogs through the host
 * stub. Results are read back by loading records or reading the form's shown messages. The project
 * list reflects the projects used by the manage's packs, and selecting a project there filters the
 * pack list.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.rowOf;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class WorkPackOperateEditPluginTest {

    /**
     * Reads the id column of every row in order, for comparison with the pk values returned by
     * save.
     */
    private static List<Object> ids(BillList list) {
        return list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void projectSelectorMovesAllPacksOfANameToTheChosenProject() {
        String wp1 = unique("WP1");
        String wp2 = unique("WP2");
        Object customer = save("bd_customer", "number", unique("cus"), "name", "Customer");
        Object equipment = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit", "operator", customer);
        Object checkType = save("mpdm_checktype", "number", unique("ct"), "name", "C check");
        // A fixed instant, so the estimated entry time copied to the manage record can be compared
        // exactly.
        Date startB = new Date(1_700_000_000_000L);
        Object projectA = save("pmpd_project", "number", unique("pa"), "name", "A", "devices", equipment);
        // Project B carries a check type and start date, which must flow to the manage record once
        // packs move to it.
        Object projectB = save("pmpd_project", "number", unique("pb"), "name", "B", "devices", equipment,
                "fixlevel", checkType, "expstartdate", startB);
        Object manage = save("pmpd_exec_workpack_manage", "customer", customer, "equipment", equipment);
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        Object first = save("pmpd_exec_workpack", params, "name", wp1, "project", projectA);
        Object other = save("pmpd_exec_workpack", params, "name", wp2);
        // This pack shares the name wp1 with first but has no project, so the move must reach it
        // by name alone.
        Object supplement = save("pmpd_exec_workpack", params, "name", wp1);

        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        // Before the move only project A is listed, since it is the one project any pack uses; B
        // is not listed even though it shares the equipment.
        assertEquals(Collections.singletonList(projectA), ids(view.getControl("list_project")));
        assertTrue(ids(view.getControl("list_exec_workpackage")).containsAll(java.util.Arrays.asList(first, other, supplement)));

        view.<Toolbar>getControl("toolbar_execute_workpack").itemClick("bar_workpack_getproject", null);
        FormView selector = (FormView) Host.current();
        assertEquals("pmpd_project_selector", selector.getFormShowParameter().getFormId());
        // The selector shows one row per distinct pack name, so the two wp1 packs give one row;
        // sorting takes row order out of the check.
        List<String> names = selector.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("name")).sorted().collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList(wp1, wp2), names);
        // The wp1 row is either 0 or 1.
        int row = wp1.equals(selector.getModel().getValue("name", 0)) ? 0 : 1;
        // Opens the lookup on the wp1 row so the pick below applies to that row.
        selector.f7("project", row);
        assertTrue(selector.f7Select(projectB));
        selector.getControl("btnok").click();

        assertEquals(projectB, load("pmpd_exec_workpack", first).get("project_id"));
        assertEquals(projectB, load("pmpd_exec_workpack", supplement).get("project_id"));
        assertEquals(wp1, load("pmpd_exec_workpack", first).getString("name"));
        // A pack with no project stores 0, and this one is left alone because its name differs.
        assertEquals(0L, load("pmpd_exec_workpack", other).getLong("project_id"));
        // The project list refreshes: A no longer has packs, and B replaces it.
        assertEquals(Collections.singletonList(projectB), ids(view.getControl("list_project")));
        // The manage record takes the check type and expected start date of the chosen project.
        assertEquals(checkType, load("pmpd_exec_workpack_manage", manage).get("checktype_id"));
        assertEquals(startB, load("pmpd_exec_workpack_manage", manage).getDate("estimatedentrytime"));
        assertTrue(view.getShown().contains("success: 获取项目号成功。"), view.getShown().toString());
    }

    @Test
    void deletingAnExecutePackAsksFirstAndNeedsASelection() {
        Object manage = save("pmpd_exec_workpack_manage");
        Object pack = save("pmpd_exec_workpack", Collections.singletonMap("manageId", manage), "name", unique("del"));
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        BillList list = view.getControl("list_exec_workpackage");
        Toolbar toolbar = view.getControl("toolbar_execute_workpack");

        // With nothing selected the delete stops at a tip and asks for no confirmation.
        list.clearSelection();
        toolbar.itemClick("bar_delete_executepkg", null);
        assertTrue(view.getShown().contains("tip: 请选择要执行的数据。"), view.getShown().toString());

        // rowOf finds the pack by id, so the test does not rely on list order.
        list.selectRows(rowOf(list, pack));
        toolbar.itemClick("bar_delete_executepkg", null);
        // The confirm message counts the selected rows, 1 here.
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("confirm: 删除选中的1条记录后将无法恢复")), view.getShown().toString());
        // The record is removed only after the confirm is answered OK.
        view.answerConfirm(MessageBoxResult.OK);
        assertNull(load("pmpd_exec_workpack", pack));
        // The list is reloaded after the delete.
        assertFalse(ids(list).contains(pack));
    }

    @Test
    void clickingAnotherProjectShowsOnlyItsExecutePacks() {
        // These projects have no device link; they reach the project list only through the packs
        // that use them.
        Object projectA = save("pmpd_project", "number", unique("pa"), "name", "A");
        Object projectB = save("pmpd_project", "number", unique("pb"), "name", "B");
        Object manage = save("pmpd_exec_workpack_manage");
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        Object packA = save("pmpd_exec_workpack", params, "name", unique("WA"), "project", projectA);
        Object packB = save("pmpd_exec_workpack", params, "name", unique("WB"), "project", projectB);
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        BillList projects = view.getControl("list_project");
        BillList packs = view.getControl("list_exec_workpackage");

        // Selecting a project row narrows the pack list to that project's packs; a second
        // selection replaces the filter rather than adding to it.
        projects.selectRows(rowOf(projects, projectA));
        assertEquals(Collections.singletonList(packA), ids(packs));
        projects.selectRows(rowOf(projects, projectB));
        assertEquals(Collections.singletonList(packB), ids(packs));
    }
}
