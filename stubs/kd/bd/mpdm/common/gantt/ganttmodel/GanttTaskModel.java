// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A task bar: one entry row (taskEntryId) of a bill (billId) of the task entity (metaKey), on the row groupId of
 * the data model's view; ganttType is "pageData" (placed) or "todo" (not yet placed). Sent to a command as JSON.
 */
public class GanttTaskModel {
    private String taskId;
    private String taskEntryId;
    private String billId;
    private String name;
    private long startDate;
    private long endDate;
    private String groupId;
    private String crossObj;
    private String crossType;
    private String dataModelType;
    private String metaKey;
    private String ganttType;
    private Boolean draggable = Boolean.TRUE;
    private List<GanttEnumModel> menus = new ArrayList<>();
    private boolean isDashedBar;
    private long dashedStartDate;
    private long dashedEndDate;
    private List<GanttLinkTaskModel> taskLink = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(String taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public void setCrossObj(String crossObj) {
        this.crossObj = crossObj;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public String getDataModelType() {
        return dataModelType;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getGanttType() {
        return ganttType;
    }

    public void setGanttType(String ganttType) {
        this.ganttType = ganttType;
    }

    public Boolean getDraggable() {
        return draggable;
    }

    public void setDraggable(Boolean draggable) {
        this.draggable = draggable;
    }

    public List<GanttEnumModel> getMenus() {
        return menus;
    }

    public void setMenus(List<GanttEnumModel> menus) {
        this.menus = menus;
    }

    public boolean getIsDashedBar() {
        return isDashedBar;
    }

    public void setIsDashedBar(boolean isDashedBar) {
        this.isDashedBar = isDashedBar;
    }

    public long getDashedStartDate() {
        return dashedStartDate;
    }

    public void setDashedStartDate(long dashedStartDate) {
        this.dashedStartDate = dashedStartDate;
    }

    public long getDashedEndDate() {
        return dashedEndDate;
    }

    public void setDashedEndDate(long dashedEndDate) {
        this.dashedEndDate = dashedEndDate;
    }

    public List<GanttLinkTaskModel> getTaskLink() {
        return taskLink;
    }

    public void setTaskLink(List<GanttLinkTaskModel> taskLink) {
        this.taskLink = taskLink;
    }

    @Override
    public String toString() {
        return taskId + " " + name + " " + ganttType + " on " + groupId + " menus " + menus
                + (Boolean.FALSE.equals(draggable) ? " not draggable" : "")
                + (isDashedBar ? " dashed " + new java.sql.Timestamp(dashedStartDate) + ".." + new java.sql.Timestamp(dashedEndDate) : "")
                + (taskLink == null || taskLink.isEmpty() ? "" : " links " + taskLink);
    }
}
