/*
 * Reuses ResourcePlanConf for the report work hour scheduled task: the constructor sets the
 * schedule plan, job and task definition numbers and the task class name, and errorMsg gives the
 * text saying no schedule plan was generated.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import kd.bos.dataentity.resource.ResManager;
import kd.pmc.pmpd.formplugin.standplan.ResourcePlanConf;

public class ReportWorkHourConf extends ResourcePlanConf {
    public ReportWorkHourConf() {
        schedule_num = "PMPD_HOUR_ESTIMATE_RPTHOUR_SKDP_S";
        job_num = "PMPD_HOUR_ESTIMATE_RPTHOUR_SKDJ_S";
        taskdefine_num = "HourEstimateRptHourScheduleTask";
        class_name = "kd.pmc.pmpd.business.job.HourEstimateReportHourScheduleTask";
    }

    @Override
    public String errorMsg() {
        return ResManager.loadKDString("汇报工时任务设置失败，未生成调度计划。", "ReportWorkHourConf_1", "mmc-pmpd-formplugin");
    }


}
