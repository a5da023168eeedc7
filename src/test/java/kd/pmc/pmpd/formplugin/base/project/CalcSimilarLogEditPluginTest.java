/*
 * Starts a similar-project calculation and follows its log form. Before the pending jobs run, the
 * bar shows 0 and the row status is "A"; afterwards they show 100 and "B", and the results hold
 * the one project that shares the customer. Stop is refused once the task has ended, and it stops
 * a running task, leaving the log at "D". startCalculation and openLog are also used by
 * CalcSimilarLogListPluginTest, and a log without rows only shows an error next to a full bar.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.pmc.pmpd.formplugin.calcsml.SimilarProjects;

class CalcSimilarLogEditPluginTest {

    /** Starts a calculation for a new specification whose customer one new project shares; its log's pk. */
    static Object startCalculation(String prefix, Object[] sameProject) {
        // The specification and the new project share a fresh customer, so that project is the
        // match; its pk goes into sameProject[0] for the caller to compare.
        Object customer = SimilarProjects.customer(prefix + "-c");
        sameProject[0] = SimilarProjects.project(prefix + "-P", customer);
        FormView calc = SimilarProjects.openCalc(SimilarProjects.spec(prefix + "-S", customer));
        calc.invokeOperation("startcaculate");
        // startcaculate opens the log as a child page whose id sits in the page cache under
        // "childpageid"; the pk is read from that view's model after it is closed.
        FormView shown = Host.view(calc.getPageCache().get("childpageid"));
        shown.close();
        calc.close();
        return shown.getModel().getDataEntity().getPkValue();
    }

    static FormView openLog(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_calcsimilar_log");
        p.setPkId(pk);
        return Host.open(p, null);
    }

    @Test
    void tracksTheTasksAndBuildsTheResultsOnceAllHaveEnded() {
        Object[] project = new Object[1];
        Object logId = startCalculation("CSL-EDIT", project);
        FormView log = openLog(logId);
        ProgressBar bar = log.getControl("progressbarap");
        // Before any job runs, the bar stands at 0 and the first row's status is "A".
        assertEquals(0, bar.getPercent());
        assertEquals("A", log.getModel().getValue("itemstatus", 0));

        // Running the pending jobs ends the task, after which a poll must report 100 and the row
        // status must be "B".
        JobClient.runPending();
        assertEquals(100, bar.poll());
        assertEquals("B", log.getModel().getValue("itemstatus", 0));
        // calresult holds the bill number of a pmpd_smlarprojrecs record, which must exist.
        String recsNo = (String) log.getModel().getValue("calresult", 0);
        assertTrue(QueryServiceHelper.exists("pmpd_smlarprojrecs", new QFilter[] {new QFilter("billno", "=", recsNo)}));
        DynamicObjectCollection results = log.getModel().getEntryEntity("resultentry");
        assertEquals(1, results.size());
        assertEquals(project[0], results.get(0).getDynamicObject("project").getPkValue());
        assertEquals("CSL-EDIT-S", results.get(0).getString("entityno"));
        // The stored log must agree with the form: calstatus "B" and calculatepro 100.
        DynamicObject stored = QueryServiceHelper.queryOne("pmpd_calcsimilar_log", "calstatus,calculatepro,endtime",
                new QFilter[] {new QFilter("id", "=", logId)});
        assertEquals("B", stored.getString("calstatus"));
        assertEquals(100, stored.getInt("calculatepro"));

        log.<Toolbar>getControl("tbmain").itemClick("btnstop", "btnstop");
        assertTrue(log.getShown().contains("error: 当前任务已经执行完毕，不能进行终止运算操作。"), log.getShown().toString());
    }

    @Test
    void stopEndsTheRunningTasksAndMarksTheLogStopped() {
        Object logId = startCalculation("CSL-STOP", new Object[1]);
        FormView log = openLog(logId);
        // The row's taskid names the scheduled task that stop must end; this form then stores "D",
        // whereas the list's stop stores "C".
        String taskId = (String) log.getModel().getValue("taskid", 0);

        log.<Toolbar>getControl("tbmain").itemClick("btnstop", "btnstop");
        assertEquals("STOPPED", ScheduleServiceHelper.queryTask(taskId).getStatus());
        assertEquals("D", QueryServiceHelper.queryOne("pmpd_calcsimilar_log", "calstatus",
                new QFilter[] {new QFilter("id", "=", logId)}).getString("calstatus"));
    }

    @Test
    void aLogWithoutRowsHasNothingToTrack() {
        // A new log with no pk has no rows, so it shows the no-computable-project error and sets
        // the bar to 100.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_calcsimilar_log");
        FormView log = Host.open(p, null);
        assertTrue(log.getShown().contains("error: 当前无可运算项目。"), log.getShown().toString());
        assertEquals(100, log.<ProgressBar>getControl("progressbarap").getPercent());
    }
}
