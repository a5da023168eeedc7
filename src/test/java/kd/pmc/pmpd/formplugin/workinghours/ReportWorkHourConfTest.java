/*
 * Tests the reported-hours configuration. OK writes a schedule and its job, and a run of that
 * schedule fills the reported hours of an hour-estimate bill. The schedule and job are found by
 * number. Schedules.runNow triggers the schedule, and JobClient.runPending executes the queued job
 * before the bill is reloaded.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Schedules;

class ReportWorkHourConfTest {

    @Test
    void okWritesTheReportedHoursScheduleWhoseRunFillsTheEstimateBills() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_rpthourconf");
        FormView conf = Host.open(p, null);
        // updatetime counts seconds in the day: 23 * 3600 + 5 = 82805, which becomes second 5,
        // minute 0, hour 23 in the cron plan "5 0 23 * * ?".
        conf.getModel().setValue("updatetime", 23 * 3600 + 5);
        conf.<Control>getControl("btnok").click();

        DynamicObject schedule = QueryServiceHelper.queryOne("sch_schedule", "plan,status",
                new QFilter[] {new QFilter("number", "=", "PMPD_HOUR_ESTIMATE_RPTHOUR_SKDP_S")});
        assertNotNull(schedule);
        assertEquals("5 0 23 * * ?", schedule.getString("plan"));
        assertEquals("0", schedule.getString("status"));
        DynamicObject job = QueryServiceHelper.queryOne("sch_job", "classname",
                new QFilter[] {new QFilter("number", "=", "PMPD_HOUR_ESTIMATE_RPTHOUR_SKDJ_S")});
        assertEquals("kd.pmc.pmpd.business.job.HourEstimateReportHourScheduleTask", job.getString("classname"));

        Object industry = WorkHours.industry("RWC-IND1");
        Object project = WorkHours.project("RWC-P1", 5);
        // The work order entry ties the reported hours to the project of the bill's resource plan.
        long orderEntry = WorkHours.workOrder(project);
        FormView bill = WorkHours.estimateBill("RWC-B1", WorkHours.resourcePlan("RWC-RP1", "2024-08-05", 5, project));
        Object billId = WorkHours.run(bill, "save");
        // The bill is saved and closed before the job runs, and it is reloaded from storage
        // afterwards to see what the job wrote.
        bill.close();
        // Reports 6.5 hours for one industry on the plan's first day.
        WorkHours.report("2024-08-05", orderEntry, new Object[] {industry, "6.5"});
        Schedules.runNow("PMPD_HOUR_ESTIMATE_RPTHOUR_SKDP_S");
        JobClient.runPending();

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(billId, "pmpd_hour_estimate");
        // The job puts the reported hours into the r_ summary entry and lists the industry in
        // r_entryentity.
        assertEquals(0, new BigDecimal("6.5").compareTo(
                saved.getDynamicObjectCollection("r_entryentity_summary").get(0).getBigDecimal("r_summary_workhour")));
        assertEquals(industry, saved.getDynamicObjectCollection("r_entryentity").get(0).get("r_industry_id"));
    }
}
