/*
 * Reads and writes scheduler records. Schedule plans are fetched by number with a fixed field
 * list, created in memory and saved through the standard save operation. Jobs and task definitions
 * share one by-number lookup that loads only id, number and name. A caller creates an object,
 * fills it and, for schedules, passes it to saveSchedule.
 */
package kd.pmc.pmps.business.task.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调度计划（sch_schedule）、调度作业（sch_job）与任务定义（sch_taskdefine）的读写
 */
public final class TaskHelper {

    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final String SCH_JOB = "sch_job";

    /**
     * Includes entryentity.jobnumber, so a loaded schedule carries the job numbers of its entry
     * rows; the load is limited to these fields, so any new field that a caller reads must be
     * added here.
     */
    private static final String SCHEDULE_FIELDS = "id,number,name,job,repeatmode,cyclenum,starttime,endtime,plan,status,entryentity.jobnumber";

    private TaskHelper() {
    }

    /**
     * 按编码取调度计划，不存在时为null
     */
    public static DynamicObject querySchedule(String number) {
        return queryTaskObj(SCH_SCHEDULE, SCHEDULE_FIELDS, number);
    }

    /**
     * 新的调度计划，保存前不入库
     */
    public static DynamicObject createSchedule() {
        return BusinessDataServiceHelper.newDynamicObject(SCH_SCHEDULE);
    }

    /**
     * 保存调度计划
     */
    public static OperationResult saveSchedule(DynamicObject schedule) {
        // Runs the save operation with default options; the returned result carries success and
        // errors, so callers should check it instead of assuming the record was written.
        return SaveServiceHelper.saveOperate(SCH_SCHEDULE, new DynamicObject[]{schedule}, OperateOption.create());
    }

    /**
     * 按编码取调度作业或任务定义等调度对象，不存在时为null
     *
     * @param entity 调度对象标识，如 sch_job、sch_taskdefine
     * @param number 编码
     */
    public static DynamicObject queryTaskObj(String entity, String number) {
        return queryTaskObj(entity, "id,number,name", number);
    }

    /**
     * 新的调度作业，保存前不入库
     */
    public static DynamicObject createJob() {
        return BusinessDataServiceHelper.newDynamicObject(SCH_JOB);
    }

    /**
     * Shared by both lookups; the filter is an exact match on the number field.
     */
    private static DynamicObject queryTaskObj(String entity, String fields, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter[]{new QFilter("number", "=", number)});
    }
}
