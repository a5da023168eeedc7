/*
 * Drives the stage hours template form. Adding an industry row needs a stage count, and each row
 * then gets one stage sub-row per stage. Stage hours follow the row total times the stage share.
 * The calculate toolbar button, confirmed through its dialog's OK button, fills the rows from
 * hours reported on the saved similar projects. A project with fewer days than stages makes it
 * fail.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class StageHoursTemplateEditPluginTest {

    /**
     * Compares with compareTo, so a scale difference such as 20 against 20.00 still passes; a
     * value that is not a BigDecimal fails with a ClassCastException.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    /**
     * Stage sub-rows of the given industry row.
     */
    private static DynamicObjectCollection stages(IDataModel model, int row) {
        return model.getEntryEntity("entryentity").get(row).getDynamicObjectCollection("subentryentity");
    }

    @Test
    void rowsGetOneStageEachAndFollowTheStageCount() {
        Object industry = WorkHours.industry("SHT-IND1");
        FormView view = WorkHours.template("pmpd_stage_workhour", "SHT-T1");
        IDataModel model = view.getModel();
        // Without a stage count the new-row operation fails and shows a tip asking for a field
        // first.
        assertFalse(view.invokeOperation("newentry_indus").isSuccess());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("tip: 请先填写“")), view.getShown().toString());

        model.setValue("stage", 3);
        // With 3 stages, the new row is created with 3 stage sub-rows.
        assertTrue(view.invokeOperation("newentry_indus").isSuccess(), view.getShown().toString());
        assertEquals(3, stages(model, 0).size());
        // Setting the row's industry copies it into its stage sub-rows; the third is checked.
        model.setValue("industry", industry, 0);
        assertEquals(industry, stages(model, 0).get(2).get("stage_industry_id"));
        model.setValue("totalhours", "80", 0);
        // Stage hours are row total times share, 80 × 0.25 = 20, and the total-hours chart series
        // starts with that 20.
        model.setValue("stage_percentage", "0.25", 0, 0);
        assertDecimal("20", stages(model, 0).get(0).get("stage_totalhours"));
        assertTrue(view.getControlMetadata("pointlinechart_total").get("series").toString().contains("data=[20"),
                view.getControlMetadata("pointlinechart_total").toString());

        // Lowering the stage count asks for confirmation; Cancel restores 3 and keeps all
        // sub-rows, while OK drops the third.
        model.setValue("stage", 2);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(3, model.getValue("stage"));
        assertEquals(3, stages(model, 0).size());
        model.setValue("stage", 2);
        view.answerConfirm(MessageBoxResult.OK);
        assertEquals(2, stages(model, 0).size());
    }

    @Test
    void calculatesTheStageSharesFromTheReportedHours() {
        Object industry = WorkHours.industry("SHT-IND2");
        // The project runs 4 days; reports of 10, 10, 20 and 20 hours on those days give 60 in
        // all.
        Object project = WorkHours.project("SHT-P1", 4);
        long orderEntry = WorkHours.workOrder(project);
        WorkHours.report("2024-05-01", orderEntry, new Object[] {industry, "10"});
        WorkHours.report("2024-05-02", orderEntry, new Object[] {industry, "10"});
        WorkHours.report("2024-05-03", orderEntry, new Object[] {industry, "20"});
        WorkHours.report("2024-05-04", orderEntry, new Object[] {industry, "20"});

        FormView view = WorkHours.template("pmpd_stage_workhour", "SHT-T2");
        view.getModel().setValue("stage", 2);
        view.getModel().setValue("similarproject", new Object[] {project});
        // The template is saved before calculating; the button opens a dialog, reached through
        // Host.current(), whose OK button starts the calculation.
        WorkHours.run(view, "save");
        view.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        Host.current().<Control>getControl("btnok").click();

        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(industry, row.get("industry_id"));
        // Days 1–2 fall in stage 1 (10 + 10 = 20) and days 3–4 in stage 2 (20 + 20 = 40); the
        // shares are 20/60 ≈ 0.33 and 40/60 ≈ 0.67, to two places.
        assertDecimal("60", row.get("totalhours"));
        DynamicObjectCollection stages = row.getDynamicObjectCollection("subentryentity");
        assertDecimal("0.33", stages.get(0).get("stage_percentage"));
        assertDecimal("20", stages.get(0).get("stage_totalhours"));
        assertDecimal("0.67", stages.get(1).get("stage_percentage"));
        assertDecimal("40", stages.get(1).get("stage_totalhours"));
    }

    @Test
    void aProjectShorterThanTheStagesStopsTheCalculation() {
        Object industry = WorkHours.industry("SHT-IND3");
        // A 1-day project cannot cover 2 stages, so no row is made and the failure message names
        // the project.
        Object project = WorkHours.project("SHT-P2", 1);
        WorkHours.report("2024-06-01", WorkHours.workOrder(project), new Object[] {industry, "5"});
        FormView view = WorkHours.template("pmpd_stage_workhour", "SHT-T3");
        view.getModel().setValue("stage", 2);
        view.getModel().setValue("similarproject", new Object[] {project});
        WorkHours.run(view, "save");
        view.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        Host.current().<Control>getControl("btnok").click();

        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("message: 操作失败") && s.contains("SHT-P2")),
                view.getShown().toString());
    }

    @Test
    void reportsOfOneDayAtDifferentMillisecondsCountAsOneDay() {
        Object industry = WorkHours.industry("SHT-IND4");
        Object project = WorkHours.project("SHT-P4", 2);
        long orderEntry = WorkHours.workOrder(project);
        // Two reports fall on 2024-07-01 and one on 2024-07-02, giving 10 + 10 = 20 on the first
        // day and 20 on the second.
        Object[] reports = {WorkHours.report("2024-07-01", orderEntry, new Object[] {industry, "10"}),
                WorkHours.report("2024-07-01", orderEntry, new Object[] {industry, "10"}),
                WorkHours.report("2024-07-02", orderEntry, new Object[] {industry, "20"})};
        // Moves each saved report date on by 100, 200 and 300 ms, so the two reports of one day
        // carry different timestamps.
        for (int i = 0; i < reports.length; i++) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reports[i], "sfc_processreportbill");
            report.set("reportdate", new Date(report.getDate("reportdate").getTime() + 100 * (i + 1)));
            SaveServiceHelper.save(new DynamicObject[] {report});
        }
        FormView view = WorkHours.template("pmpd_stage_workhour", "SHT-T4");
        view.getModel().setValue("stage", 2);
        view.getModel().setValue("similarproject", new Object[] {project});
        WorkHours.run(view, "save");
        view.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        // Fails the test if the confirming click does not return within ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> Host.current().<Control>getControl("btnok").click());

        // Both 07-01 reports count toward stage 1 as one day, so each stage gets 20.
        DynamicObjectCollection stages = stages(view.getModel(), 0);
        assertDecimal("20", stages.get(0).get("stage_totalhours"));
        assertDecimal("20", stages.get(1).get("stage_totalhours"));
    }
}
