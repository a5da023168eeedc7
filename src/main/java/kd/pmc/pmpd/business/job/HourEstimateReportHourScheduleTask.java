/*
 * A scheduled task that ignores its context and parameters. It only calls
 * WorkHourHelper.updateReportWorkHour, which refreshes the reported hours on every non-history
 * estimate bill.
 */
package kd.pmc.pmpd.business.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmpd.business.workhour.WorkHourHelper;

/**
 * 汇报工时调度任务：按汇报工时设置（ReportWorkHourConf）的调度计划定时更新工时估算单的汇报工时
 */
public class HourEstimateReportHourScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        WorkHourHelper.updateReportWorkHour();
    }
}
