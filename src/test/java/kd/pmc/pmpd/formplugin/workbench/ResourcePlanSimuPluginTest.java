/*
 * Checks the list opened for a saved version. It shows the copies made for that version and not
 * the live plans, and it hides the delete toolbar button. It offers the detail and
 * deleteSimuResource menus on both placed and to-do sections. The version is first saved from the
 * workbench and then opened through the workbench's view-version button.
 */
package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ResourcePlanSimuPluginTest {

    @Test
    void versionListShowsOnlyTheVersionsPlansWithDeleteAndDetailMenus() {
        Object center = Workbench.base("mpdm_workcenter_info", "SIMU-WC1", "Hangar SIMU1");
        // The second section has no centre, so the copy's second section is a to-do bar.
        DynamicObject plan = Workbench.plan("SIMU-RP1", "A", new Object[] {center, 3, 6}, new Object[] {null, 6, 9});
        ListView workbench = Workbench.open("pmpd_resourceplan_wb");
        Workbench.saveVersion(workbench, "SIMU-V1");

        ListView simu = Workbench.viewVersion(workbench, "SIMU-V1");
        assertEquals("pmpd_resourceplan_simu", simu.getBillFormId());
        assertFalse(simu.isVisible("tbldel"));
        // The live plan's section is absent, and only its copy is shown.
        assertNull(Workbench.bar(simu, "pageData", Workbench.section(plan, 0)));
        // A version copy carries the original bill number followed by the version number in
        // parentheses, e.g. SIMU-RP1(SIMU-V1).
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("pmpd_resourceplan", "id",
                new QFilter[] {new QFilter("billno", "=", "SIMU-RP1(SIMU-V1)")});
        // The first load selects only the id, so the copy is reloaded in full before its section
        // ids are read.
        copy = Workbench.load(copy);
        assertNotNull(Workbench.bar(simu, "pageData", Workbench.section(copy, 0)));
        assertEquals(Arrays.asList("viewResourcePlan", "deleteSimuResource"),
                Workbench.menus(Workbench.bar(simu, "pageData", Workbench.section(copy, 0))));
        assertEquals(Arrays.asList("viewResourcePlan", "deleteSimuResource"),
                Workbench.menus(Workbench.bar(simu, "todo", Workbench.section(copy, 1))));
    }
}
