/*
 * Tests the resource plan edit form. It covers durations and the first repair row derived from
 * approach and departure times, and milestones copied from a template and recalculated on confirm.
 * It also covers protected project rows, work-content detail choice, and checks that clear a
 * section or occupancy end set before its start. Times are whole hours ahead of now so that
 * rounding and past-date checks do not affect results. newPlan is shared with other standplan
 * tests.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanEditPluginTest {

    /**
     * One hour in milliseconds; used to build times.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Opens a new, unsaved resource plan bill with no parent view.
     */
    static FormView newPlan() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_resourceplan");
        return Host.open(p, null);
    }

    @Test
    void approachAndDepartureTimesFillDurationsAndTheRepairRow() {
        FormView view = newPlan();
        // Integer division drops the part of an hour already gone, then 48 hours are added, giving
        // a whole hour two days ahead.
        Date approach = new Date(System.currentTimeMillis() / HOUR * HOUR + 48 * HOUR);
        Date departure = new Date(approach.getTime() + 36 * HOUR);
        view.getModel().setValue("billno", "RP-EDIT-1");
        view.getModel().setValue("unitlength", 2);
        view.getModel().setValue("estiapproachtime", approach);
        view.getModel().setValue("estideparttime", departure);

        // Departure is 36 hours after approach, so the repair cycle is 36 / 24 = 1.5 days in both
        // fields. compareTo ignores the BigDecimal scale.
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) view.getModel().getValue("repaircycle")));
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) view.getModel().getValue("repaircycleday")));
        // With unitlength 2, the working cycle is expected to be 2 rather than 1.5.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("workrepaircycle")));
        // The same 36 hours are shown as whole days plus leftover hours: 1 day and 12 hours.
        assertEquals("1 Day 12 Hr", view.getModel().getValue("repaircyclesplit"));
        assertEquals(approach, view.getModel().getValue("preapproachtime"));
        // Setting both times must create the first repair row, spanning approach to departure with
        // length 1.5.
        assertEquals(1, view.getModel().getEntryRowCount("entry_repair"));
        assertEquals(approach, view.getModel().getValue("sectionstarttime", 0));
        assertEquals(departure, view.getModel().getValue("sectionendtime", 0));
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) view.getModel().getValue("timelength", 0)));

        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "pmpd_resourceplan");
        // Saving is expected to copy the estimated times into the original-time fields.
        assertEquals(approach, saved.getDate("originalestiapproachtime"));
        assertEquals(departure, saved.getDate("originalestideparttime"));
        assertEquals(view.getModel().getDataEntity().getPkValue(), saved.getPkValue());
    }

    @Test
    void changedApproachAfterMilestoneTimesAsksBeforeSavingAndRecalculates() {
        BaseShowParameter tplParam = new BaseShowParameter();
        tplParam.setFormId("pmpd_milestonetpl");
        FormView tplView = Host.open(tplParam, null);
        tplView.getModel().setValue("number", "MST-EDIT-1");
        tplView.getModel().setValue("name", "Two steps");
        // The template has two rows: Dock with a one-day planned start, and a second row of
        // another business type with no planned start.
        DynamicObjectCollection rows = tplView.getModel().getEntryEntity("treeentryentity");
        DynamicObject first = rows.addNew();
        first.set("milestonename", "Dock");
        first.set("biztype", "A");
        first.set("planbegin", new BigDecimal("1"));
        DynamicObject other = rows.addNew();
        other.set("milestonename", "Skipped");
        other.set("biztype", "B");
        assertTrue(tplView.invokeOperation("save").isSuccess(), tplView.getShown().toString());

        FormView view = newPlan();
        Date approach = new Date(System.currentTimeMillis() / HOUR * HOUR + 72 * HOUR);
        view.getModel().setValue("billno", "RP-EDIT-2");
        view.getModel().setValue("estiapproachtime", approach);
        view.getModel().setValue("estideparttime", new Date(approach.getTime() + 96 * HOUR));
        view.getModel().setValue("plantpl", tplView.getModel().getDataEntity().getPkValue());
        // Only the first template row is expected in the plan's milestones.
        assertEquals(1, view.getModel().getEntryRowCount("milestoneentry"));
        assertEquals("Dock", view.getModel().getValue("milestonename", 0));
        Date later = new Date(approach.getTime() + 24 * HOUR);
        // The milestone start is approach plus the one-day planned start.
        assertEquals(later, view.getModel().getValue("mitstarttime", 0));

        // Moving approach forward by a day leaves the milestone start where it was: the later time
        // is not shifted.
        view.getModel().setValue("estiapproachtime", later);
        assertEquals(later, view.getModel().getValue("mitstarttime", 0));
        // Save stops and asks for confirmation, since the cycle times changed after milestones
        // were set.
        assertTrue(!view.invokeOperation("save").isSuccess());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("confirm: 计划检修周期的时间发生了变化")), view.getShown().toString());

        // Answering Yes lets the save finish and recalculates the milestone from the new approach:
        // later plus one day.
        view.answerConfirm(MessageBoxResult.Yes);
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, "pmpd_resourceplan");
        assertEquals(new Date(later.getTime() + 24 * HOUR),
                saved.getDynamicObjectCollection("milestoneentry").get(0).getDate("mitstarttime"));
    }

    @Test
    void rowsWrittenBackFromAProjectCannotBeDeleted() {
        FormView view = newPlan();
        view.getModel().createNewEntryRow("entry_project");
        view.getModel().createNewEntryRow("entry_project");
        // Only row 0 is marked as written back from a project.
        view.getModel().setValue("isreversewriting", Boolean.TRUE, 0);

        // Asking to delete both rows must delete only the unmarked row 1; row 0 stays and a tip
        // names it by its 1-based row number.
        view.getModel().deleteEntryRows("entry_project", new int[] {0, 1});

        assertEquals(1, view.getModel().getEntryRowCount("entry_project"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isreversewriting", 0));
        assertTrue(view.getShown().contains("tip: “项目信息”第1行由项目反写, 不允许删行。"), view.getShown().toString());
    }

    @Test
    void workContentDetailsAreChosenAmongTheWorkContentsAndJoinedWithItsSymbol() {
        Object wash = StandPlanRecords.base("mpdm_workscopedetail", "RP-WSD-WASH");
        Object paint = StandPlanRecords.base("mpdm_workscopedetail", "RP-WSD-PAINT");
        Object other = StandPlanRecords.base("mpdm_workscopedetail", "RP-WSD-OTHER");
        // The work content allows only wash and paint and joins its details with "+".
        Object scope = StandPlanRecords.base("mpdm_workscopeins", "RP-WS", "combosymbol", "+", "workcatedetails", new Object[] {wash, paint});
        FormView view = newPlan();
        view.getModel().createNewEntryRow("entry_repair");

        // Before any work content is chosen, the detail picker offers nothing and shows a tip.
        assertTrue(view.f7("workscopedetail", 0).isEmpty());
        assertTrue(view.getShown().contains("tip: 请先选择“工作内容”。"), view.getShown().toString());
        view.getModel().setValue("workscope", scope);
        java.util.List<Object> offered = view.f7("workscopedetail", 0).stream().map(DynamicObject::getPkValue)
                .collect(java.util.stream.Collectors.toList());
        assertTrue(offered.contains(wash) && offered.contains(paint) && !offered.contains(other), offered.toString());
        // Selecting paint then wash is expected to join their numbers in that order with the
        // content's "+".
        assertTrue(view.f7Select(paint, wash));
        assertEquals("RP-WSD-PAINT+RP-WSD-WASH", view.getModel().getValue("workspdetails", 0));
    }

    @Test
    void aSectionEndingBeforeItsStartIsClearedAndNotChained() {
        FormView view = newPlan();
        Date approach = new Date(System.currentTimeMillis() / HOUR * HOUR + 48 * HOUR);
        view.getModel().setValue("estiapproachtime", approach);
        view.getModel().setValue("estideparttime", new Date(approach.getTime() + 48 * HOUR));
        // The approach and departure times already created row 0, so this adds row 1.
        view.getModel().createNewEntryRow("entry_repair");
        view.getModel().setValue("sectionendtime", new Date(approach.getTime() + 24 * HOUR), 0);
        // Row 1's start and row 0's length are captured after a valid end, to show that the
        // invalid end below changes neither.
        Object nextStart = view.getModel().getValue("sectionstarttime", 1);
        Object length = view.getModel().getValue("timelength", 0);

        // An end one day before the row's start must be cleared with an error, leaving the
        // captured values as they were.
        view.getModel().setValue("sectionendtime", new Date(approach.getTime() - 24 * HOUR), 0);

        assertNull(view.getModel().getValue("sectionendtime", 0));
        assertEquals(nextStart, view.getModel().getValue("sectionstarttime", 1));
        assertEquals(length, view.getModel().getValue("timelength", 0));
        assertTrue(view.getShown().contains("error: “检修场地时间”第1行, “分段占用结束时间”需大于“分段占用开始时间”。"), view.getShown().toString());
    }

    @Test
    void anOccupancyEndIsCheckedAgainstTheStartOfItsOwnRow() {
        FormView view = newPlan();
        // Two rows are created, but only row 0's start is set, so the end must be checked against
        // its own row's start.
        view.getModel().batchCreateNewEntryRow("entry_repair", 2);
        Date start = new Date(System.currentTimeMillis() / HOUR * HOUR + 48 * HOUR);
        view.getModel().setValue("realstarttime", start, 0);
        view.getModel().setValue("realendtime", new Date(start.getTime() - HOUR), 0);
        assertNull(view.getModel().getValue("realendtime", 0));
        assertTrue(view.getShown().contains("error: “检修场地时间”第1行, “实际占用结束时间”需大于“实际占用开始时间”。"), view.getShown().toString());
    }
}
