package kd.pmc.pmpd.formplugin.workinghours;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ReportWorkHourConfTest {

    @Test
    void okWritesTheReportedHoursSchedule() {
        Host.boot();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
        task.set("number", "HourEstimateRptHourScheduleTask");
        task.set("name", "Reported hours");
        SaveServiceHelper.save(new DynamicObject[] {task});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_rpthourconf");
        FormView conf = Host.open(p, null);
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
    }
}
