package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class WorkPackageVersionReportEditPluginTest {

    @Test
    void aReportOpensWithItsChangesAndSavesAsEdited() {
        Object manage = save("pmpd_exec_workpack_manage");
        Object report = WorkPackageVersionReportListTest.report(manage, "added card");
        FormView view = edit("pmpd_workpack_versionrpt", report, null);
        assertEquals("added card", view.getModel().getEntryEntity("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("changecontent"));
        view.getModel().setValue("project", save("pmpd_project", "number", WorkPackData.unique("p"), "name", "P"));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(view.getModel().getValue("project_id"), load("pmpd_workpack_versionrpt", report).get("project_id"));
    }
}
