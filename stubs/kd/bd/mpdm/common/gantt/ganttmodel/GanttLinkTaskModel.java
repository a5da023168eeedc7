// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** A line from one task bar (taskId) to another (taskLinkId). */
public class GanttLinkTaskModel {
    private String taskId;
    private String taskLinkId;
    private String startLinePosType;
    private String endLinePosType;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskLinkId() {
        return taskLinkId;
    }

    public void setTaskLinkId(String taskLinkId) {
        this.taskLinkId = taskLinkId;
    }

    public String getStartLinePosType() {
        return startLinePosType;
    }

    public void setStartLinePosType(String startLinePosType) {
        this.startLinePosType = startLinePosType;
    }

    public void setEndLinePosType(String endLinePosType) {
        this.endLinePosType = endLinePosType;
    }

    @Override
    public String toString() {
        return taskId + "->" + taskLinkId;
    }
}
