/*
 * Tests the schedule settings form for counting plans. OK writes a daily schedule and its job, and
 * reopening the form reads the time back. Running the schedule and its pending jobs then writes a
 * count onto the plans.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;
import kd.bos.stub.Schedules;

class ResourcePlanConfTest {

    /**
     * Opens a form by id with default parameters and no parent view.
     */
    static FormView open(String form) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(form);
        return Host.open(p, null);
    }

    @Test
    void okWritesTheDailyScheduleThatTheFormReadsBackAndItsRunCountsTheEnteredPlans() {
        FormView conf = open("pmpd_resourceplanconf");
        conf.getModel().setValue("status", Boolean.TRUE);
        // The time is stored as seconds after midnight: 2 × 3600 + 15 × 60 + 30 = 8130, that is
        // 02:15:30.
        conf.getModel().setValue("updatetime", 2 * 3600 + 15 * 60 + 30);
        conf.<Control>getControl("btnok").click();

        DynamicObject schedule = QueryServiceHelper.queryOne("sch_schedule", "plan,status,repeatmode,job",
                new QFilter[] {new QFilter("number", "=", "pmpd_resourceplan_totalnum_SKDP_S")});
        assertNotNull(schedule);
        // The cron fields run seconds, minutes, hours, so 8130 seconds becomes "30 15 2",
        // repeating every day.
        assertEquals("30 15 2 * * ?", schedule.getString("plan"));
        assertEquals("1", schedule.getString("status"));
        assertNotNull(QueryServiceHelper.queryOne("sch_job", "id",
                new QFilter[] {new QFilter("number", "=", "pmpd_resourceplan_totalnum_SKDJ_S")}));

        FormView again = open("pmpd_resourceplanconf");
        assertEquals(Boolean.TRUE, again.getModel().getValue("status"));
        // Reopening must convert the cron back into the same 8130 seconds.
        assertEquals(8130, again.getModel().getValue("updatetime"));

        Object equipment = StandPlanRecords.base("mpdm_equipment", "RPC-EQ-1");
        // Both plans share one piece of equipment, and only this one has executestatus "1".
        Object entered = StandPlanRecords.bill("pmpd_resourceplan", "RPC-IN", "overdevice", equipment, "executestatus", "1");
        Object planned = StandPlanRecords.bill("pmpd_resourceplan", "RPC-PLAN", "overdevice", equipment);
        Schedules.runNow("pmpd_resourceplan_totalnum_SKDP_S");
        // Running the schedule only queues its job; runPending runs it.
        JobClient.runPending();
        assertEquals(1, BusinessDataServiceHelper.loadSingle(entered, "pmpd_resourceplan").getInt("entertotalnumber"));
        // Both plans get 1, the count of plans on the equipment with executestatus "1", so the
        // count is written to every plan on it.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(planned, "pmpd_resourceplan").getInt("entertotalnumber"));
    }
}
