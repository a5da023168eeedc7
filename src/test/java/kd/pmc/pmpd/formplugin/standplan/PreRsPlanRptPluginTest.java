package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.stub.Host;

/** The report plug-in and its query plug-in add nothing yet: the report is registered and its search shows no rows. */
class PreRsPlanRptPluginTest {

    @Test
    void isRegisteredOnTheReportWhoseSearchShowsNoRows() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_resourceplan_prerpt");
        ReportView report = (ReportView) Host.open(p, null);
        assertTrue(report.getPlugins().stream().anyMatch(pl -> pl instanceof PreRsPlanRptPlugin));
        assertTrue(report.search());
        assertTrue(report.getRows().isEmpty());
    }
}
