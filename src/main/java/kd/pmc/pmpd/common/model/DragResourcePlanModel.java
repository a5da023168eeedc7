package kd.pmc.pmpd.common.model;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;

/**
 * 甘特图拖拽资源计划的数据模型，拖拽过程写入命令的日志模型
 */
public class DragResourcePlanModel {

    private GanttLogModel ganttLogModel;

    public GanttLogModel getGanttLogModel() {
        return ganttLogModel;
    }

    public void setGanttLogModel(GanttLogModel ganttLogModel) {
        this.ganttLogModel = ganttLogModel;
    }
}
