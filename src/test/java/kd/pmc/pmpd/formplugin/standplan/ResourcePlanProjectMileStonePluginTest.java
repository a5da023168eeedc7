/*
 * Checks that the resource-plan form embeds a project milestone page that follows the selected
 * project row. The test saves two projects, builds a plan through
 * ResourcePlanEditPluginTest.newPlan with both projects in entry_project, saves it and reopens it.
 * It finds the embedded view through the page id cached under "projectmilestone". Clicking the
 * second row must retarget that same view to the second project rather than open another one.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanProjectMileStonePluginTest {

    /**
     * Saves a minimal project whose name repeats its number and returns its key.
     */
    private static Object project(String number) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        project.set("number", number);
        project.set("name", number);
        SaveServiceHelper.save(new DynamicObject[] {project});
        return project.getPkValue();
    }

    @Test
    void milestonesFollowTheClickedProjectRow() {
        Host.boot();
        Object first = project("RPMS-P1");
        Object second = project("RPMS-P2");
        FormView draft = ResourcePlanEditPluginTest.newPlan();
        draft.getModel().setValue("billno", "RP-MILESTONE-1");
        draft.getModel().createNewEntryRow("entry_project");
        draft.getModel().setValue("projcet", first, 0);
        draft.getModel().createNewEntryRow("entry_project");
        draft.getModel().setValue("projcet", second, 1);
        // The plan must be saved so it can be reopened by its primary key below.
        draft.invokeOperation("save");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_resourceplan");
        p.setPkId(draft.getModel().getDataEntity().getPkValue());
        FormView plan = Host.open(p, null);
        // The page cache holds the embedded view's page id, which Host.view resolves to its
        // FormView.
        FormView milestones = Host.view(plan.getPageCache().get("projectmilestone"));
        assertEquals("fmm_project_milestone", milestones.getFormShowParameter().getFormId());
        // On open, the first project row drives the milestone view.
        assertEquals(first, milestones.getFormShowParameter().getCustomParam("projectid"));
        assertEquals("project_milestone", milestones.getFormShowParameter().getOpenStyle().getTargetKey());

        plan.<EntryGrid>getControl("entry_project").entryRowClick(1);

        assertEquals(second, milestones.getFormShowParameter().getCustomParam("projectid"));
        assertFalse(milestones.isClosed());
        // Exactly one open of the milestone form is recorded, so the row click reused the embedded
        // view instead of opening a new one.
        assertEquals(1, plan.getShown().stream().filter(s -> s.equals("opened: fmm_project_milestone")).count());
    }
}
