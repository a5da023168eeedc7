package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.stub.Host;

class ResourcePlanAdjustRptPluginTest {

    @Test
    void searchRunsTheQueryPluginWhichReadsNoRowsYet() {
        StandPlanRecords.bill("pmpd_resourceplan", "pmpd_resourceplan_adjrpt-PLAN");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_resourceplan_adjrpt");
        ReportView report = (ReportView) Host.open(p, null);

        assertTrue(report.search());

        assertTrue(report.getPlugins().get(0) instanceof ResourcePlanAdjustRptPlugin);
        assertEquals(0, report.getRows().size());
        assertTrue(report.getShown().contains("report: 0 rows"), report.getShown().toString());
    }
}
