/*
 * Opens the tabbed test form from TestShowTrdUiPluginTest.open and activates "tabpageap". It then
 * checks that the report embedded in that tab is a ReportView whose plugins include
 * TestReportPlugin. The report view is fetched under the same view id that TestShowTrdUiPluginTest
 * uses.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.stub.Host;

class TestReportPluginTest {

    @Test
    void theReportInTheTabRunsThisPluginNamedByItsClassName() {
        FormView view = TestShowTrdUiPluginTest.open();
        view.<Tab>getControl("tabap").activeTab("tabpageap");

        FormView report = Host.view("pm_purorderbillrpt_new_00000000001");
        assertTrue(report instanceof ReportView);
        assertTrue(report.getPlugins().stream().anyMatch(p -> p instanceof TestReportPlugin), report.getPlugins().toString());
    }
}
