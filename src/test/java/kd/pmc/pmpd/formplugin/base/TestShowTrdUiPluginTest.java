/*
 * Opens pmpd_testshowtrdui and checks that activating "tabpageap2" opens nothing. Activating
 * "tabpageap" must open pm_purorderbillrpt_new inside that tab page, with the test form as its
 * parent. open is also used by TestReportPluginTest.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class TestShowTrdUiPluginTest {

    static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_testshowtrdui");
        return Host.open(p, null);
    }

    @Test
    void selectingTheReportTabShowsTheReportInsideIt() {
        FormView view = open();
        view.<Tab>getControl("tabap").activeTab("tabpageap2");
        // This runs before the report tab is chosen, so a report opened on load or by the other
        // tab would fail the check.
        assertFalse(view.getShown().stream().anyMatch(s -> s.startsWith("opened:")), view.getShown().toString());

        view.<Tab>getControl("tabap").activeTab("tabpageap");
        assertTrue(view.getShown().contains("opened: pm_purorderbillrpt_new"), view.getShown().toString());
        FormView report = Host.view("pm_purorderbillrpt_new_00000000001");
        // The InContainer show type, together with the tabpageap target, means the report is drawn
        // inside the tab page rather than in a window of its own.
        assertEquals(ShowType.InContainer, report.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("tabpageap", report.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(view, report.getParentView());
    }
}
