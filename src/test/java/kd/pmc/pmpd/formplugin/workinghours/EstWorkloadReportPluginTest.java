/*
 * Tests the data of the estimated workload report: which plans a year lists, and how their hours
 * split across month columns and the yearly total. Plans are created on site with dates relative
 * to the first of the current month, and month hours are attached to one of them. The report is
 * then run with display off and on.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.stub.Host;

class EstWorkloadReportPluginTest {

    /**
     * Returns the single row for a plan number and fails, showing the report's messages, if that
     * row is missing or repeated.
     */
    private static DynamicObject row(ReportView view, String billno) {
        List<DynamicObject> rows = view.getRows().stream().filter(r -> billno.equals(r.getString("resbillno"))).collect(Collectors.toList());
        assertEquals(1, rows.size(), view.getShown().toString());
        return rows.get(0);
    }

    @Test
    void listsThePlansOfTheYearWithTheirMonthlyHours() {
        WorkHours.projectOrganization("pmpd_estimatewkloadreport");
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Object project = WorkHours.project("EWR-P1", 5);
        // RP1 runs from the last day of the previous month into this month and has hours. RP2
        // starts this month and has none. RP3 lies in 2022, outside the year.
        Object withHours = WorkHours.planOnSite("EWR-RP1", month.minusDays(1).toString(), month.plusDays(4).toString(), project);
        WorkHours.planOnSite("EWR-RP2", month.toString(), month.plusDays(4).toString(), project);
        WorkHours.planOnSite("EWR-RP3", "2022-05-01", "2022-05-20", project);
        // 5 days from the last day of last month: 2 and 1 hours a day of two industries
        WorkHours.monthHours("EWR-T1", withHours, new Object[] {WorkHours.industry("EWR-IND1"), "8", "2"},
                new Object[] {WorkHours.industry("EWR-IND2"), "5", "0"});

        ReportView view = WorkHours.workloadReport(month.toString(), false);
        DynamicObject row = row(view, "EWR-RP1");
        assertEquals("EWR-P1", row.getString("projectbillnos"));
        // Month columns are named by the lower-case English short month name, such as "mar" for
        // March.
        String column = month.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
        // Of RP1's 15 hours, 12 fall in the current month's column.
        assertEquals(0, new BigDecimal("12").compareTo(row.getBigDecimal(column)));
        // last month's 3 hours: its month column, or the hours before the year in January
        assertEquals(0, new BigDecimal("15").compareTo(row.getBigDecimal("totalwkhour2")));
        // With display off, a plan that has no hours is left out.
        assertTrue(view.getRows().stream().noneMatch(r -> "EWR-RP2".equals(r.getString("resbillno"))));

        // With display on, RP2 appears with a zero total, while RP3 stays out because it lies in
        // another year.
        ReportView all = WorkHours.workloadReport(month.toString(), true);
        assertEquals(0, BigDecimal.ZERO.compareTo(row(all, "EWR-RP2").getBigDecimal("totalwkhour2")));
        assertTrue(all.getRows().stream().noneMatch(r -> "EWR-RP3".equals(r.getString("resbillno"))));
    }

    @Test
    void withoutABeginTimePlansThatDepartedBeforeTodayAreStillListed() {
        WorkHours.projectOrganization("pmpd_estimatewkloadreport");
        // This plan departed in March 2023, long before today.
        WorkHours.planOnSite("EWR-RP4", "2023-03-01", "2023-03-10", WorkHours.project("EWR-P4", 5));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_estimatewkloadreport");
        ReportView view = (ReportView) Host.open(p, null);
        view.getModel().setValue("statisticalyear", "2023-06-01");
        view.getModel().setValue("display", true);
        // Clearing begintime after the year is chosen removes the lower bound, so the search still
        // succeeds and the old plan is listed.
        view.getModel().setValue("begintime", null);
        assertTrue(view.search(), view.getShown().toString());
        row(view, "EWR-RP4");
    }
}
