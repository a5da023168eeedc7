/*
 * Tests the printer list form. It saves four uses that differ in audit state, project and plan,
 * each through the edit form. It then opens the list with a project key, with and without a plan
 * key, and compares the listed rooms.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class PlanRoomPrinterEditPluginTest {

    /**
     * Saves a use with the given rooms, project and plan. Submit and audit run only when audit is
     * true. A null project clears the projects field. Any failed step fails the test at once.
     */
    private static Object use(String billNo, boolean audit, Object[] rooms, Object project, Object plan) {
        FormView view = PlanRoomEditPluginTest.newUse();
        view.getModel().setValue("billno", billNo);
        view.getModel().setValue("planroom", rooms);
        view.getModel().setValue("projects", project == null ? null : new Object[] {project});
        view.getModel().setValue("resplan", plan);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        if (audit) {
            assertTrue(view.invokeOperation("submit").isSuccess());
            assertTrue(view.invokeOperation("audit").isSuccess());
        }
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void listsThePrintersOfAuditedUsesOfTheProjectOrPlan() {
        // Only this room has isprinter set; the other room stands beside it on PRP-1.
        Object printer = StandPlanRecords.base("mpdm_planroom", "PRP-PRINTER", "isprinter", Boolean.TRUE);
        Object room = StandPlanRecords.base("mpdm_planroom", "PRP-ROOM");
        Object project = StandPlanRecords.base("pmpd_project", "PRP-PROJ");
        Object otherProject = StandPlanRecords.base("pmpd_project", "PRP-PROJ-2");
        use("PRP-1", true, new Object[] {printer, room}, project, null);
        // 4242 is a raw plan key given directly, matching the resourcePlanPks parameter passed
        // below.
        use("PRP-2", true, new Object[] {printer}, otherProject, 4242L);
        use("PRP-3", false, new Object[] {printer}, project, null);
        use("PRP-4", true, new Object[] {printer}, otherProject, null);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_planroomprinter");
        p.setCustomParam("projectPk", String.valueOf(project));
        p.setCustomParam("resourcePlanPks", "4242");
        FormView view = Host.open(p, null);

        // The printer is on several uses but must be listed once, and the non-printer room must
        // not be listed.
        assertEquals(Collections.singletonList(printer), PlanRoomEditPluginTest.pks(view.getModel().getEntryEntity("entryentity"), "resource"));

        p = new FormShowParameter();
        p.setFormId("pmpd_planroomprinter");
        p.setCustomParam("projectPk", String.valueOf(project));
        // With no plan keys passed, the project alone must still list the same single printer.
        assertEquals(Collections.singletonList(printer),
                PlanRoomEditPluginTest.pks(Host.open(p, null).getModel().getEntryEntity("entryentity"), "resource"));
    }
}
