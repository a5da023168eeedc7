/*
 * After the base resource row is built, its display name is overwritten with its number, so the
 * gantt row shows the resource code instead.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractResourceDecorator;

/**
 * @description: 甘特上展示资源编码
 */
public class ResourcePlanFeatureNumDecorator extends AbstractResourceDecorator {


    @Override
    public void createGanttModel() {
        super.createGanttModel();
        decorateMethod();
    }


    private void decorateMethod() {
        GanttRowDataModel rowData = getRowdata();
        rowData.setName(rowData.getNumber());
    }
}
