/*
 * Carries the state of one drag of a resource-plan bar on a Gantt chart between handling steps. It
 * holds the log model the drag writes to, the dropped task, the drop area and row, the plan with
 * its occupied section row, and the shift in milliseconds. It only stores values and makes no
 * checks.
 */
package kd.pmc.pmpd.common.model;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 甘特图拖拽资源计划的数据模型，拖拽过程写入命令的日志模型
 */
public class DragResourcePlanModel {

    private GanttLogModel ganttLogModel;

    /**
     * 拖拽后的任务条
     */
    private GanttTaskModel taskModel;

    /**
     * 放下的区域：pageData 已排，todo 待排
     */
    private String targetGanttType;

    /**
     * 放下的行id（资源视图为工作中心id）
     */
    private String targetGroupId;

    /**
     * 任务条所属的资源计划
     */
    private DynamicObject resourcePlan;

    /**
     * 任务条对应的分段占用分录行（资源计划 entry_repair 中的一行）
     */
    private DynamicObject section;

    /**
     * 拖拽平移的毫秒数
     */
    private long moveTime;

    public GanttLogModel getGanttLogModel() {
        return ganttLogModel;
    }

    public void setGanttLogModel(GanttLogModel ganttLogModel) {
        this.ganttLogModel = ganttLogModel;
    }

    public GanttTaskModel getTaskModel() {
        return taskModel;
    }

    public void setTaskModel(GanttTaskModel taskModel) {
        this.taskModel = taskModel;
    }

    public String getTargetGanttType() {
        return targetGanttType;
    }

    public void setTargetGanttType(String targetGanttType) {
        this.targetGanttType = targetGanttType;
    }

    /**
     * Kept as text; in the resource view it holds a work-center id.
     */
    public String getTargetGroupId() {
        return targetGroupId;
    }

    public void setTargetGroupId(String targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public DynamicObject getResourcePlan() {
        return resourcePlan;
    }

    public void setResourcePlan(DynamicObject resourcePlan) {
        this.resourcePlan = resourcePlan;
    }

    public DynamicObject getSection() {
        return section;
    }

    public void setSection(DynamicObject section) {
        this.section = section;
    }

    public long getMoveTime() {
        return moveTime;
    }

    /**
     * Example: a bar dragged by one hour gives 3,600,000, the same as ConstructionUnitEnum.HOUR's
     * value.
     */
    public void setMoveTime(long moveTime) {
        this.moveTime = moveTime;
    }
}
