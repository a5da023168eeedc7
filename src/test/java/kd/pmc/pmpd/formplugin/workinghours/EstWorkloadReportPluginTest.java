package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;

class EstWorkloadReportPluginTest {

    private static DynamicObject row(ReportView view, String billno) {
        List<DynamicObject> rows = view.getRows().stream().filter(r -> billno.equals(r.getString("resbillno"))).collect(Collectors.toList());
        assertEquals(1, rows.size(), view.getShown().toString());
        return rows.get(0);
    }

    @Test
    void listsThePlansOfTheYearWithTheirMonthlyHours() {
        WorkHours.projectOrganization("pmpd_estimatewkloadreport");
        Object project = WorkHours.project("EWR-P1", 5);
        Object withHours = WorkHours.planOnSite("EWR-RP1", "2024-02-01", "2024-03-01", project);
        WorkHours.planOnSite("EWR-RP2", "2024-05-01", "2024-05-20", project);
        WorkHours.planOnSite("EWR-RP3", "2022-05-01", "2022-05-20", project);
        WorkHours.monthHours(withHours, new Object[] {2023, "5"}, new Object[] {2024, "10", "20"}, new Object[] {2025, "0", "0", "7"});

        ReportView view = WorkHours.workloadReport("2024-06-01", false);
        DynamicObject row = row(view, "EWR-RP1");
        assertEquals("EWR-P1", row.getString("projectbillnos"));
        assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("feb")));
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("beforeyearhour")));
        assertEquals(0, new BigDecimal("7").compareTo(row.getBigDecimal("afteryearhour")));
        assertEquals(0, new BigDecimal("42").compareTo(row.getBigDecimal("totalwkhour2")));
        assertTrue(view.getRows().stream().noneMatch(r -> "EWR-RP2".equals(r.getString("resbillno"))));

        ReportView all = WorkHours.workloadReport("2024-06-01", true);
        assertEquals(0, BigDecimal.ZERO.compareTo(row(all, "EWR-RP2").getBigDecimal("totalwkhour2")));
        assertTrue(all.getRows().stream().noneMatch(r -> "EWR-RP3".equals(r.getString("resbillno"))));
    }
}
