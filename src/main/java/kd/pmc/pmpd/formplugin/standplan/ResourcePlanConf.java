/*
 * Lets a user set the daily run time and on/off status of the scheduled job identified by the
 * numbers below. On opening, the schedule's cron plan is turned into a seconds-of-day value in
 * updatetime; on OK that value is turned back into a daily cron plan and saved. If the schedule or
 * its job does not exist yet, OK first creates the job from its task definition and then a
 * schedule pointing at it.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.Calendar;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.business.task.helper.TaskHelper;

public class ResourcePlanConf extends AbstractFormPlugin {

    /**
     * Numbers of the schedule, job and task definition, plus the job class, that this form looks
     * up or creates; they are protected and non-final, so subclasses can reassign them.
     */
    protected String schedule_num = "pmpd_resourceplan_totalnum_SKDP_S";
    protected String job_num = "pmpd_resourceplan_totalnum_SKDJ_S";
    protected String taskdefine_num = "ResourcePlanTotalNumScheduleTask";
    protected String class_name = "kd.pmc.pmps.business.task.job.ResourcePlanTotalNumScheduleTask";

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject sch = TaskHelper.querySchedule(this.schedule_num);
        if (sch == null) {
            return;
        }
        String repeatmode = sch.getString("repeatmode");
        // A schedule whose repeat mode is n leaves both fields at their defaults.
        if(StringUtils.equals("n",repeatmode))
        {
            return;
        }
        getModel().setValue("status", StringUtils.equals("1", sch.getString("status")));
        String plan = sch.getString("plan");
        if (plan == null) {
            return;
        }
        // The plan starts with seconds, minutes, hours; for example "30 15 2 * * ?" gives 30 +
        // 15*60 + 2*3600 = 8130.
        String[] cronTemp = plan.split(" ");
        int sec = Integer.parseInt(cronTemp[0]);
        int min = Integer.parseInt(cronTemp[1]);
        int hour = Integer.parseInt(cronTemp[2]);

        getModel().setValue("updatetime", sec + min * 60 + hour*3600);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        // Every click delivered here saves the schedule; this class registers a click listener
        // only on btnok.
        super.click(evt);
        this.updateSchPlan();
    }

    private void updateSchPlan() {
        // 获取调度计划实体
        DynamicObject sch = TaskHelper.querySchedule(this.schedule_num);
        if (sch == null) {
            sch = this.createSchedule();
        }
        if (sch == null) {
            getView().showErrorNotification(errorMsg());
            return;
        }

        // 设置调度计划
        sch.set("repeatmode", "def");
        sch.set("cyclenum", 1);
        Integer time = (Integer) getModel().getValue("updatetime");
        // Reverses the encoding done on open: 8130 gives hour 2, remainder 930, so min 930/60 = 15
        // and sec 930%60 = 30.
        int hour = time / 3600;
        int min = time % 3600 / 60;
        int sec = time % 3600 % 60;

        Calendar calendar = Calendar.getInstance();
        // The start is yesterday at the chosen time, so it always lies in the past, and the end is
        // 100 years after that start.
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        sch.set("starttime", calendar.getTime());
        calendar.add(Calendar.YEAR, 100);
        sch.set("endtime", calendar.getTime());
        // Builds a cron string firing every day at hour:min:sec, the same layout parsed in
        // afterCreateNewData.
        sch.set("plan", sec + " " + min + " " + hour + " " + "*" + " "
                + "*" + " " + "?");
        // The status checkbox maps to "1" when ticked and "0" otherwise, matching the comparison
        // made on open.
        sch.set("status", (Boolean) getModel().getValue("status")?"1":"0");
        OperationResult result = TaskHelper.saveSchedule(sch);
        if (!result.isSuccess()) {
            getView().showErrorNotification(errorMsg());
        }
    }

    public String errorMsg() {
        return ResManager.loadKDString("进场架次设置失败，未生成调度计划。", "ResourcePlanConf_1", "mmc-pmpd-formplugin", new Object[0]);
    }

    private DynamicObject createSchedule() {
        // A schedule is only built once a job exists; returning null here makes updateSchPlan show
        // the error.
        DynamicObject job = this.getJob();
        if (job == null) {
            return null;
        }

        DynamicObject schedule = TaskHelper.createSchedule();
        schedule.set("number", schedule_num);
        schedule.set("name", job.get("name"));
        schedule.set("job", job);
        DynamicObject jobEntry = schedule.getDynamicObjectCollection("entryentity").addNew();
        jobEntry.set("jobnumber", job);

        return schedule;
    }

    private DynamicObject getJob() {
        // Reuses the job numbered job_num if present; otherwise creates and saves a new one,
        // returning null if the save fails.
        DynamicObject job = TaskHelper.queryTaskObj("sch_job", this.job_num);
        if (job != null) {
            return job;
        }

        DynamicObject taskDefine = TaskHelper.queryTaskObj("sch_taskdefine", this.taskdefine_num);
        job = TaskHelper.createJob();
        job.set("number", this.job_num);
        job.set("name", taskDefine.get("name"));
        job.set("jobtype", "BIZ");
        job.set("taskclassname", taskDefine);
        job.set("classname", this.class_name);
        job.set("runbyuser", RequestContext.get().getCurrUserId());
        job.set("status", "1");
        job.set("runmode", "0");
        job.set("runconcurrent", Boolean.TRUE);
        job.set("runorder", "0");
        job.set("strategy", "1");
        OperationResult result = SaveServiceHelper.saveOperate("sch_job",
                new DynamicObject[]{job}, OperateOption.create());
        if (!result.isSuccess()) {
            return null;
        }
        // Copies the generated primary key onto the in-memory job so the schedule created from it
        // references the saved record.
        job.set("id", result.getSuccessPkIds().get(0));

        return job;
    }

}
