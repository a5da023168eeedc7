/*
 * Drives the execute work package edit form through its toolbar and entry grid to check two
 * behaviours: moving packs to another project, and the guards that block changes. The first test
 * saves an equipment unit, a contract, two projects that share the unit and a manage record, and
 * then two packs with one name under that manage. It then picks a new project in the selector
 * opened by bar_getproject and checks that both packs, a version report and the open form follow
 * the new project. The second test checks that a row with a work order number survives deletion,
 * and that a supplement pack cannot change project.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ExecuteWorkPackageEditTest {

    /**
     * Only projectB has a contract row, so only a switch to projectB gives contractid and
     * contractno a value afterwards; projectA serves only as the starting project.
     */
    @Test
    void gettingAProjectMovesEveryPackOfTheNameWithTheProjectsContract() {
        String name = unique("WPX");
        Object equipment = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object contract = save("conm_salcontractf7", "billno", unique("CT"));
        Object projectA = save("pmpd_project", "number", unique("pa"), "name", "A", "devices", equipment);
        Object projectB = saveWithRows("pmpd_project", null, new Object[] {"number", unique("pb"), "name", "B", "devices", equipment},
                "entryentity", new Object[] {"saleconstract", contract});
        Object manage = save("pmpd_exec_workpack_manage", "equipment", equipment);
        Map<String, Object> params = new HashMap<>();
        params.put("manageId", manage);
        params.put("equipmentId", equipment);
        Object pack = save("pmpd_exec_workpack", params, "name", name, "project", projectA);
        // A second pack saved with the same name and no project is expected to be stored as a
        // supplement ("1") and to take projectA from the first pack, and the loop below expects it
        // to move together with the first pack.
        Object later = save("pmpd_exec_workpack", params, "name", name);
        assertEquals("1", load("pmpd_exec_workpack", later).getString("supplement"));
        assertEquals(projectA, load("pmpd_exec_workpack", later).get("project_id"));
        // The version report points at the first pack, so the test also checks that a project
        // change reaches records that refer to a pack, and not only the packs themselves.
        Object report = save("pmpd_workpack_versionrpt", "billno", unique("VR"), "workpack", pack, "project", projectA);

        FormView view = edit("pmpd_exec_workpack", pack, params);
        assertTrue(view.<Toolbar>getControl("advcontoolbarap").itemClick("bar_getproject", null));
        // Host.current() is the form the click opened; it starts on the pack's current project,
        // and f7 with -1 opens the picker on the header field rather than on a row.
        FormView selector = (FormView) Host.current();
        assertEquals(projectA, selector.getModel().getValue("project_id"));
        selector.f7("project", -1);
        assertTrue(selector.f7Select(projectB));
        selector.getControl("btnok").click();

        // Both packs with the shared name must end on projectB with projectB's contract, and each
        // must keep its name.
        for (Object id : new Object[] {pack, later}) {
            assertEquals(projectB, load("pmpd_exec_workpack", id).get("project_id"));
            assertEquals(contract, load("pmpd_exec_workpack", id).getLong("contractid"));
            assertEquals(name, load("pmpd_exec_workpack", id).getString("name"));
        }
        assertEquals(projectB, load("pmpd_workpack_versionrpt", report).get("project_id"));
        assertEquals(load("conm_salcontractf7", contract).getString("billno"), view.getModel().getValue("contractno"));
        assertTrue(view.getShown().contains("success: 获取项目号成功。"), view.getShown().toString());
        // The return data is read only after close, and the set is expected to name the project
        // field.
        view.close();
        assertTrue(((java.util.Set<?>) view.getReturnData()).contains("project"));
    }

    /**
     * Row 0 has a work order number and row 1 has none, and that difference decides which row
     * deletion may remove.
     */
    @Test
    void rowsWithWorkOrdersAndSupplementPacksAreGuarded() {
        Object manage = save("pmpd_exec_workpack_manage");
        Map<String, Object> params = new HashMap<>();
        params.put("manageId", manage);
        String name = unique("WPG");
        Object pack = saveWithRows("pmpd_exec_workpack", params, new Object[] {"name", name}, "entryentity",
                new Object[] {"jobno", "MO-7"}, new Object[] {"jobcardtitle", "no order"});
        FormView view = edit("pmpd_exec_workpack", pack, params);

        // A request to delete both rows leaves one row: the row with jobno MO-7 stays at index 0,
        // and a tip names the blocked row by its 1-based number.
        view.getModel().deleteEntryRows("entryentity", new int[] {0, 1});
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("MO-7", view.getModel().getValue("jobno", 0));
        assertTrue(view.getShown().contains("tip: 第1行“jobno”已存在，不允许删行。"), view.getShown().toString());

        // Once the pack has a row with a work order, adding a row and getting a project are both
        // refused.
        assertFalse(view.invokeOperation("newentry").isSuccess());
        assertFalse(view.<Toolbar>getControl("advcontoolbarap").itemClick("bar_getproject", null));

        // Another pack with the same name under the same manage becomes a supplement, and the
        // project button is refused for it with a tip about supplement needing to be 0.
        Object supplement = save("pmpd_exec_workpack", params, "name", name);
        FormView second = edit("pmpd_exec_workpack", supplement, params);
        assertFalse(second.<Toolbar>getControl("advcontoolbarap").itemClick("bar_getproject", null));
        assertTrue(second.getShown().contains("tip: 只有“supplement”为“0”的数据，才允许修改“project”。"), second.getShown().toString());
    }
}
