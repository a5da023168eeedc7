/*
 * Tests fetching reported hours into an estimate bill. The rptwkhour operation reads reports on
 * the work orders of the resource plan's projects into a per-day summary and per-industry rows
 * with daily sub-rows. The daily average follows the estimated totals.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;

class WorkHourEstimateBillHourEditTest {

    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void getsTheHoursReportedOnTheWorkOrdersOfThePlanProjects() {
        Object a = WorkHours.industry("WRH-IND-A");
        Object b = WorkHours.industry("WRH-IND-B");
        Object project = WorkHours.project("WRH-P1", 5);
        long orderEntry = WorkHours.workOrder(project);
        // Day 1 reports 3 for a and 2 for b, and day 2 reports 4 for a, so the summary holds 5
        // then 4.
        WorkHours.report("2024-04-01", orderEntry, new Object[] {a, "3"}, new Object[] {b, "2"});
        WorkHours.report("2024-04-02", orderEntry, new Object[] {a, "4"});
        FormView bill = WorkHours.estimateBill("WRH-B1", WorkHours.resourcePlan("WRH-RP1", "2024-04-01", 5, project));
        IDataModel model = bill.getModel();

        bill.invokeOperation("rptwkhour");
        assertTrue(bill.getShown().contains("tip: 汇报工时获取完成。"), bill.getShown().toString());
        DynamicObjectCollection summary = model.getEntryEntity("r_entryentity_summary");
        assertEquals(2, summary.size());
        assertDecimal("5", summary.get(0).get("r_summary_workhour"));
        assertDecimal("4", summary.get(1).get("r_summary_workhour"));
        DynamicObjectCollection industries = model.getEntryEntity("r_entryentity");
        assertEquals(2, industries.size());
        // Industry rows are found by industry, not by position; a reported on both days, so it has
        // two daily sub-rows.
        DynamicObject rowA = industries.stream().filter(r -> a.equals(r.get("r_industry_id"))).findFirst().get();
        assertEquals(2, rowA.getDynamicObjectCollection("r_subentryentity_daily").size());

        // Without a plan the operation only shows a tip asking for the resource plan.
        model.setValue("resourceplan", null);
        bill.invokeOperation("rptwkhour");
        assertTrue(bill.getShown().contains("tip: 请选择”检修主资源计划“。"), bill.getShown().toString());
    }

    @Test
    void theDailyAverageFollowsTheEstimatedTotals() {
        FormView bill = WorkHours.estimateBill("WRH-B2", null);
        IDataModel model = bill.getModel();
        // (6 non-routine + 10 routine) ÷ 4 days = 4 hours a day, recomputed as each total is set.
        model.setValue("workrepaircycle", 4);
        model.setValue("totalnoroutworkhour", "6");
        model.setValue("totalroutworkhour", "10");
        assertDecimal("4", model.getValue("dayavghours"));
    }
}
