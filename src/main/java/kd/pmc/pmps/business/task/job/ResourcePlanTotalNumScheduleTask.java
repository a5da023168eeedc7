/*
 * Scheduler entry point that ignores its context and parameters and hands the whole update of
 * resource-plan entry counts to ResourcePlanHelper.updateEnterTotalNumber.
 */
package kd.pmc.pmps.business.task.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmps.business.standplan.ResourcePlanHelper;

/**
 * 进场架次调度任务：按进场架次设置（ResourcePlanConf）的调度计划定时更新资源计划的进场架次
 */
public class ResourcePlanTotalNumScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // No progress is reported, and exceptions propagate to the scheduler.
        ResourcePlanHelper.updateEnterTotalNumber();
    }
}
