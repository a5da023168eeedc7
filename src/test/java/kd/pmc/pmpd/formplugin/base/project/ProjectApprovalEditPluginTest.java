/*
 * Edits pmpd_project. The expected start and finish dates set estperiod to the number of days
 * between them, and a finish date before the start is cleared, with the period back at 0. A
 * project saved with sourcetype "B" and one entry row reopens with the row buttons disabled and
 * the row kept. A copy of it starts with no rows and an id of 0.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class ProjectApprovalEditPluginTest {

    @Test
    void theExpectedDatesGiveThePeriodAndAFinishBeforeTheStartIsCleared() {
        FormView project = SimilarProjects.open("pmpd_project", true);
        IDataModel model = project.getModel();
        model.setValue("expstartdate", "2024-02-25");
        model.setValue("expfinshdate", "2024-03-06");
        // 2024 is a leap year, so 02-25 to 03-06 is 4 days to 02-29 plus 6 days, giving 10.
        assertEquals(10, model.getValue("estperiod"));

        // A finish date before the start is cleared rather than stored, and estperiod falls back
        // to 0.
        model.setValue("expfinshdate", "2024-02-20");
        assertNull(model.getValue("expfinshdate"));
        assertEquals(0, model.getValue("estperiod"));
    }

    @Test
    void aProjectFromAResourcePlanKeepsItsContractRowsAndACopyStartsWithout() {
        FormView project = SimilarProjects.open("pmpd_project", true);
        project.getModel().setValue("number", "PAE-FROM-PLAN");
        // Saving with sourcetype "B" and one entry row is what makes newentry and deleteentry
        // disabled on reopening.
        project.getModel().setValue("sourcetype", "B");
        project.getModel().createNewEntryRow("entryentity");
        Object pk = SimilarProjects.save(project);

        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("pmpd_project");
        p.setPkId(pk);
        FormView opened = Host.open(p, null);
        assertFalse(opened.isEnabled("newentry"));
        assertFalse(opened.isEnabled("deleteentry"));
        assertEquals(1, opened.getModel().getEntryRowCount("entryentity"));

        opened.invokeOperation("copy");
        assertEquals(0, opened.getModel().getEntryRowCount("entryentity"));
        // An id of 0 shows that the copy is an unsaved new record, not the opened one.
        assertTrue(opened.getModel().getDataEntity().getLong("id") == 0L);
    }
}
