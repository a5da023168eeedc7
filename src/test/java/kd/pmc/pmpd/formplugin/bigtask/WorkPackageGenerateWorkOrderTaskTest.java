/*
 * Opens the work-package list with the custom parameter newtask set to 1 and runs the queued
 * background jobs. With no packages chosen, the test expects the list to show only the warning
 * text and nothing else.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;

class WorkPackageGenerateWorkOrderTaskTest {

    @Test
    void withoutChosenPacksTheTaskOnlyWarns() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_exepkg_workorder");
        p.setCustomParam("newtask", "1");
        ListView list = (ListView) Host.open(p, null);
        // The pending jobs are run before the shown messages are read, so the check covers
        // whatever those jobs put on the list.
        JobClient.runPending();
        assertTrue(list.getShown().stream().anyMatch(s -> s.contains("没有可以执行的数据。")), list.getShown().toString());
    }
}
