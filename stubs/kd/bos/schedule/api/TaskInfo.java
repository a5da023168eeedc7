// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** What the task record (sch_task) says about one run of a job. Times are milliseconds; 0 when not reached. */
public class TaskInfo {
    private final String status;
    private final long dispatchTime;
    private final long runTime;
    private final long endTime;
    private final String failureReason;

    public TaskInfo(DynamicObject task) {
        this.status = task.getString("status");
        this.dispatchTime = task.getLong("dispatchtime");
        this.runTime = task.getLong("runtime");
        this.endTime = task.getLong("endtime");
        this.failureReason = task.getString("failurereason");
    }

    /** SCHEDULED, RUNNING, COMPLETED, FAILED or STOPPED. */
    public String getStatus() {
        return status;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "STOPPED".equals(status);
    }

    public long getDispachTime() {
        return dispatchTime;
    }

    public long getRunTime() {
        return runTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
