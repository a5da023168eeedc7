/*
 * Opens the change report made when a referenced template is changed and audited, and checks its
 * marks. Changed rows get the background #FFF1DC, and a resource plan row links to the estimate
 * bill. For a stage template the report hides the routine-hour column, sets a stage caption on its
 * panel and marks only the changed stage shares.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class WorkHourTemplateReportEditTest {

    /**
     * Looks up the template's change report by templateid and opens it.
     */
    private static FormView report(Object template) {
        Object pk = QueryServiceHelper.queryOne("pmpd_workhour_changerpt", "id",
                new QFilter("templateid", "=", template).toArray()).get("id");
        return WorkHours.open("pmpd_workhour_changerpt", pk);
    }

    @Test
    void anEstimateReportMarksTheChangedIndustriesAndOpensTheBills() {
        Object industry = WorkHours.industry("WRE-IND1");
        Object[] made = WorkHours.referencedTemplate("WRE-T1", new Object[][] {{industry, "6", "2"}});
        // Routine hours go from 6 to 7 and are audited; the report is read after pending jobs run.
        WorkHours.run(WorkHours.change(made[0], 0, "7"), "audit");
        JobClient.runPending();

        FormView view = report(made[0]);
        assertEquals("#FFF1DC", view.getControlMetadata("estimate_entryentity").get("row0.backcolor"));
        // The bill link on plan row 0 opens made[1], the bill saved with the template, as an
        // estimate bill.
        view.<EntryGrid>getControl("resourceplan_entryentity").hyperLinkClick("cur_estimatedbill", 0);
        assertEquals(made[1], ((BillShowParameter) Host.current().getFormShowParameter()).getPkId());
        assertEquals("pmpd_hour_estimate", Host.current().getEntityId());
    }

    @Test
    void aStageReportShowsTheStagesAndMarksTheChangedShares() {
        Object industry = WorkHours.industry("WRE-IND2");
        Object template = WorkHours.stageTemplate("WRE-S1", industry, "0.2", "0.3", "0.5");
        FormView bill = WorkHours.estimateBill("WRE-B2", null);
        // A bill using the stage template is saved before the template is changed.
        bill.getModel().setValue("stage_workhour", template);
        WorkHours.run(bill, "save");
        FormView change = WorkHours.change("pmpd_stage_workhour", template);
        IDataModel model = change.getModel();
        // Shares 0.2, 0.3 and 0.5 become 0.2, 0.4 and 0.4, so only stages 2 and 3 change.
        model.setValue("stage_percentage", "0.4", 1, 0);
        model.setValue("stage_percentage", "0.4", 2, 0);
        WorkHours.run(change, "audit");
        JobClient.runPending();

        FormView view = report(template);
        assertEquals(Boolean.FALSE, view.isVisible("cur_routineworkhour"));
        assertEquals("阶段行业数据", view.getControlMetadata("advconap1").get("text").toString());
        // Stage 1 kept 0.2 and has no color; stages 2 and 3 are marked.
        assertNull(view.getControlMetadata("subentryentity").get("row0.backcolor"));
        assertEquals("#FFF1DC", view.getControlMetadata("subentryentity").get("row1.backcolor"));
        assertEquals("#FFF1DC", view.getControlMetadata("subentryentity").get("row2.backcolor"));
    }
}
