// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

/**
 * Runs a schedule now (the runner's "schedule" action): each job of the schedule record (sch_schedule, by pk or
 * number; its job rows, else its job) is dispatched with the job's task class and user. The run's end is logged.
 */
public final class Schedules {
    private Schedules() {
    }

    /** Dispatches the schedule's jobs; they run when JobClient.runPending is called. Returns the task ids. */
    public static List<String> runNow(String schedule) {
        DynamicObject sch = Store.get().loadSingle("sch_schedule", Runner.pk("sch_schedule", schedule));
        if (sch == null) {
            throw new IllegalArgumentException("no schedule " + schedule);
        }
        List<Object> jobIds = new ArrayList<>();
        for (DynamicObject row : sch.getDynamicObjectCollection("entryentity")) {
            if (isSet(row.get("jobnumber_id")) && !jobIds.contains(row.get("jobnumber_id"))) {
                jobIds.add(row.get("jobnumber_id"));
            }
        }
        if (jobIds.isEmpty() && isSet(sch.get("job_id"))) {
            jobIds.add(sch.get("job_id"));
        }
        if (jobIds.isEmpty()) {
            throw new IllegalStateException("the schedule " + sch.getString("number") + " has no job to run");
        }
        List<String> taskIds = new ArrayList<>();
        for (Object jobId : jobIds) {
            DynamicObject job = Store.get().loadSingle("sch_job", jobId);
            if (job == null || job.getString("classname") == null || job.getString("classname").isEmpty()) {
                throw new IllegalStateException("the job " + jobId + " of the schedule " + sch.getString("number") + " has no task class");
            }
            JobInfo info = new JobInfo();
            info.setId(String.valueOf(jobId));
            info.setName(job.getString("name"));
            info.setTaskClassname(job.getString("classname"));
            info.setRunByUserId(job.getLong("runbyuser_id"));
            Map<String, Object> params = new HashMap<>();
            info.setParams(params);
            String label = "schedule " + sch.getString("number") + ", job " + job.getString("number") + ": ";
            taskIds.add(JobClient.dispatch(info, new JobClient.Listener() {
                @Override
                public void progress(String taskId, int progress, String desc) {
                }

                @Override
                public void ended(TaskInfo task, Map<String, Object> customData) {
                    Host.log(label + task.getStatus() + (task.getFailureReason() == null ? "" : " (" + task.getFailureReason() + ")"));
                }
            }));
        }
        return taskIds;
    }

    private static boolean isSet(Object pk) {
        return pk != null && !"0".equals(String.valueOf(pk)) && !String.valueOf(pk).isEmpty();
    }
}
