/*
 * Starts a calculation and opens the log list. It checks that the projectorg.name common filter
 * defaults to the current organization. It then selects the log and stops it from the list, which
 * must set the task to STOPPED and the stored calstatus to "C". A second stop must show the
 * finished-task error.
 */
package kd.pmc.pmpd.formplugin.base.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;

class CalcSimilarLogListPluginTest {

    @Test
    void stopEndsTheTasksOfTheSelectedRunningLog() {
        Object logId = CalcSimilarLogEditPluginTest.startCalculation("CSL-LIST", new Object[1]);
        // The alias "taskid" lets the entry field entry.taskid be read from the single returned
        // row.
        String taskId = QueryServiceHelper.queryOne("pmpd_calcsimilar_log", "entry.taskid taskid",
                new QFilter[] {new QFilter("id", "=", logId)}).getString("taskid");

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_calcsimilar_log");
        ListView list = (ListView) Host.open(p, null);
        FilterColumn org = list.<FilterContainer>getControl("filtercontainerap").getCommonFilterColumns().stream()
                .filter(c -> "projectorg.name".equals(c.getFieldName())).findFirst().get();
        // Filter defaults are strings, so the organization id is compared in its string form.
        assertEquals(String.valueOf(RequestContext.get().getOrgId()), org.getDefaultValues().get(0));

        list.select(logId);
        list.<Toolbar>getControl("toolbarap").itemClick("btnstop", "btnstop");
        assertEquals("STOPPED", ScheduleServiceHelper.queryTask(taskId).getStatus());
        DynamicObject stored = QueryServiceHelper.queryOne("pmpd_calcsimilar_log", "calstatus", new QFilter[] {new QFilter("id", "=", logId)});
        // The list's stop stores "C", whereas stopping from the log form stores "D".
        assertEquals("C", stored.getString("calstatus"));

        // The log is no longer running, so the same click is refused.
        list.<Toolbar>getControl("toolbarap").itemClick("btnstop", "btnstop");
        assertTrue(list.getShown().contains("error: 当前任务已经执行完毕，不能进行终止运算操作。"), list.getShown().toString());
    }
}
