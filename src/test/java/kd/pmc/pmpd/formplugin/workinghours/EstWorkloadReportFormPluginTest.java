/*
 * Tests the form behaviour of the estimated workload report: the project-organization default and
 * F7 limit, the derivation of the date range from the statistical year, the remembered display
 * option, the required organization check, and the hyperlink on a row's resource-plan number. Each
 * report is opened fresh through Host.open without a parent view, and rows are located by
 * resbillno.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.stub.Host;

class EstWorkloadReportFormPluginTest {

    private static ReportView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_estimatewkloadreport");
        return (ReportView) Host.open(p, null);
    }

    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    @Test
    void opensOnTheProjectOrganizationAndTheYearAndRemembersTheDisplayChoice() {
        // Registers the current org as a project organization for this report, so it becomes the
        // default and is offered where other orgs are not.
        WorkHours.projectOrganization("pmpd_estimatewkloadreport");
        Object other = WorkHours.base("bos_org", "EWF-ORG2");
        ReportView view = open();
        assertEquals(RequestContext.get().getOrgId(), view.getModel().getValue("projectorg_id"));
        List<Object> offered = view.f7("projectorg", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(RequestContext.get().getOrgId()) && !offered.contains(other), offered.toString());

        // Any date in the year sets the range: 2024-06-01 gives 2024-01-01 to 2024-12-31.
        view.getModel().setValue("statisticalyear", "2024-06-01");
        assertEquals("2024-01-01", day(view.getModel().getValue("begintime")));
        assertEquals("2024-12-31", day(view.getModel().getValue("endtime")));
        view.getModel().setValue("display", true);
        // A second open reads display back as true, so the choice is stored and restored. It is
        // then reset to false so later opens start from false.
        assertEquals(Boolean.TRUE, open().getModel().getValue("display"));
        view.getModel().setValue("display", false);

        view.getModel().setValue("projectorg", null);
        // search() returns false and reports the missing organization when projectorg is empty.
        assertFalse(view.search());
        assertTrue(view.getShown().contains("message: 请完善查询条件。 (项目组织不能为空。\n)"), view.getShown().toString());
    }

    @Test
    void aLinkOpensTheResourcePlanOfTheRows() {
        WorkHours.projectOrganization("pmpd_estimatewkloadreport");
        java.time.LocalDate today = java.time.LocalDate.now();
        Object plan = WorkHours.planOnSite("EWF-RP1", today.toString(), today.plusDays(4).toString(), WorkHours.project("EWF-P1", 5));
        WorkHours.monthHours("EWF-T1", plan, new Object[] {WorkHours.industry("EWF-IND1"), "12", "0"});
        ReportView view = WorkHours.workloadReport(today.toString(), false);
        // indexOf gives the row index of the plan's number, which the link click needs.
        int row = view.getRows().stream().map(r -> r.getString("resbillno")).collect(Collectors.toList()).indexOf("EWF-RP1");
        view.<ReportList>getControl("reportlistap").hyperLinkClick("resbillno", row);
        IFormView opened = Host.current();
        // The link may open views in between, so the test climbs parent views until it reaches the
        // resource-plan bill. That bill's parent must be the report, and its pk must be the plan.
        while (!"pmpd_resourceplan".equals(opened.getEntityId())) {
            opened = opened.getParentView();
        }
        assertEquals(view, opened.getParentView());
        assertEquals(plan, ((BillShowParameter) opened.getFormShowParameter()).getPkId());
    }
}
