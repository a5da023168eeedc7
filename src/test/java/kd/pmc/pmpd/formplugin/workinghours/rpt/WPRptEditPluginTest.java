/*
 * Drives the workload report through the WorkHours helpers and checks both its search form and its
 * result grid. One test leaves each required filter empty in turn and expects every failed search
 * to add one error message, in order. The other test seeds a published plan with one industry's
 * monthly value. It then checks the year column group, the row values and a red foreground rule
 * for the monthly cells.
 */
package kd.pmc.pmpd.formplugin.workinghours.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WPRptEditPluginTest {

    @Test
    void asksForTheYearTheSectionsAndThePublishStatus() {
        ReportView view = WorkHours.workload(null, null);
        view.getModel().setValue("year", null);
        // A search is refused while the year is empty, and each refused search adds one message to
        // getShown, so the list checked at the end grows by one here.
        assertFalse(view.search());
        view.getModel().setValue("year", "2024-06-01");
        // The year is now set, but the report type is still empty, so this search fails with the
        // second (display content) message.
        assertFalse(view.search());
        view.getModel().setValue("rpttype", "1");
        view.getModel().setValue("pulishstatus", null);
        // Clearing the publish status, whose field key is spelled pulishstatus, gives the third
        // and last message, after the year and content ones.
        assertFalse(view.search());
        assertEquals(java.util.Arrays.asList("error: 年度不允许为空。", "error: 展示内容不允许为空。", "error: 发布状态不允许为空。"),
                view.getShown());
    }

    @Test
    void buildsTheMonthColumnsOfTheYearAndMarksNegativeCells() {
        Object org = WorkHours.base("bos_org", "WPR-ORG");
        WorkHours.industryMonthHours(WorkHours.publishedPlan("WPR-RP1", org, "0"),
                new Object[] {WorkHours.industry("WPR-IND1", 1), 2024, "3"});
        ReportView view = WorkHours.workload(org, "3");
        // The shown messages are passed as the failure text, so a rejected search reports why.
        assertTrue(view.search(), view.getShown().toString());

        List<AbstractReportColumn> columns = view.<ReportList>getControl("reportlistap").getColumns();
        assertEquals("professiona", columns.get(0).getFieldKey());
        ReportColumnGroup year = (ReportColumnGroup) columns.get(2);
        assertEquals("2024", year.getCaption().getLocaleValue());
        // Twenty-four children fits two fields per month of the year, such as Jan and Jan_int.
        assertEquals(24, year.getChildren().size());
        DynamicObject result = view.getRows().get(3);
        assertEquals(1, result.getInt("Jan_int"));
        assertEquals(0, view.getRows().get(1).getInt("Jan_int"));
        // The condition string must match exactly, including its trailing space: a Jan cell is
        // coloured when Jan_int is positive and the row is not a total row.
        assertTrue(view.getCellStyleRules().stream().anyMatch(r -> "Jan".equals(r.getFieldKey())
                && "Jan_int > 0 and istotal < 1 ".equals(r.getCondition()) && "#fb2323".equals(r.getForeColor())));
    }
}
