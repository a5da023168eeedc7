/*
 * Checks the rows of the workload report for report type "1". The report has a heading row, then
 * one row per industry in the order of its sort number rather than its creation order, then a
 * flagged total row. Month values come only from the seeded 2024 plan rows.
 */
package kd.pmc.pmpd.formplugin.workinghours.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WorkloadRptQueryPluginTest {

    @Test
    void listsTheWorkloadOfTheIndustriesInTheirOrderWithATotal() {
        Object org = WorkHours.base("bos_org", "WLQ-ORG");
        // The second industry is created first but has sort number 2, so the expected labels put
        // it after the first industry.
        Object second = WorkHours.industry("WLQ-IND2", 2);
        Object first = WorkHours.industry("WLQ-IND1", 1);
        Object plan = WorkHours.publishedPlan("WLQ-RP1", org, "0");
        // The values fill the months from January onward, so the second industry gives Jan 10, Feb
        // 0 and Mar 5, and the first gives Jan 4. The 2023 row is left out, which makes the Jan
        // total 10 + 4 = 14, not 113.
        WorkHours.industryMonthHours(plan, new Object[] {second, 2024, "10", "0", "5"}, new Object[] {first, 2024, "4"},
                new Object[] {first, 2023, "99"});

        ReportView view = WorkHours.workload(org, "1");
        assertTrue(view.search(), view.getShown().toString());
        List<DynamicObject> rows = view.getRows();
        List<String> labels = rows.stream().map(r -> r.getString("professiona")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("行业工作量", "WLQ-IND1", "WLQ-IND2", "合 计："), labels);
        assertEquals(0, new BigDecimal("4").compareTo(rows.get(1).getBigDecimal("Jan")));
        assertEquals(0, new BigDecimal("14").compareTo(rows.get(3).getBigDecimal("Jan")));
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(3).getBigDecimal("Mar")));
        // Only the total row carries istotal 1, which the red cell rule in the report form test
        // keys on.
        assertEquals(1, rows.get(3).getInt("istotal"));
    }
}
