// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Store;

/** Tasks of dispatched jobs, read from their records (sch_task). */
public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = taskId == null || taskId.isEmpty() ? null : Store.get().loadSingle("sch_task", taskId);
        return task == null ? null : new TaskInfo(task);
    }

    public static void stopTask(String taskId) {
        JobClient.stop(taskId);
    }
}
