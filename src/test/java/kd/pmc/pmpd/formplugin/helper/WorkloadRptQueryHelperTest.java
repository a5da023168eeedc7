/*
 * Checks the workload report built from the industry month hours of published plans. Query type 3
 * gives the four balance rows; types 2,4 give the industry productivity, total and industry
 * balance rows.
 */
package kd.pmc.pmpd.formplugin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WorkloadRptQueryHelperTest {

    /**
     * Labels come from each row's professiona column, in report order.
     */
    private static List<String> labels(ReportView view) {
        return view.getRows().stream().map(r -> r.getString("professiona")).collect(Collectors.toList());
    }

    @Test
    void theBalanceSetsTheBusinessWorkloadAgainstTheProductivity() {
        Object org = WorkHours.base("bos_org", "WLH-ORG");
        Object industry = WorkHours.industry("WLH-IND1", 1);
        // All three entries use the same industry and 2024. RP1 is published once with third
        // argument 0 and 6 hours and once with 1 and 100 hours, and RP2 with 1 and 50 hours.
        WorkHours.industryMonthHours(WorkHours.publishedPlan("WLH-RP1", org, "0"), new Object[] {industry, 2024, "6"});
        WorkHours.industryMonthHours(WorkHours.publishedPlan("WLH-RP1", org, "1"), new Object[] {industry, 2024, "100"});
        WorkHours.industryMonthHours(WorkHours.publishedPlan("WLH-RP2", org, "1"), new Object[] {industry, 2024, "50"});

        ReportView balance = WorkHours.workload(org, "3");
        assertTrue(balance.search(), balance.getShown().toString());
        assertEquals(java.util.Arrays.asList("汇总平衡", "工作量", "生产力", "平衡结果："), labels(balance));
        List<DynamicObject> rows = balance.getRows();
        // In January the workload row holds 6 and the balance row holds -6. compareTo ignores
        // scale, so a value such as 6.00 also passes.
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(1).getBigDecimal("Jan")));
        assertEquals(0, new BigDecimal("-6").compareTo(rows.get(3).getBigDecimal("Jan")));

        ReportView others = WorkHours.workload(org, "2,4");
        assertTrue(others.search(), others.getShown().toString());
        assertEquals(java.util.Arrays.asList("行业生产力", "合 计：", "行业平衡"), labels(others));
    }
}
