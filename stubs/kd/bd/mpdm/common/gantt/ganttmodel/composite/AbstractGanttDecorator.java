// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

/** Wraps a component: createGanttModel builds the wrapped model; a subclass changes it afterwards. */
public abstract class AbstractGanttDecorator extends GanttComponent {
    private GanttComponent component;

    public void setComponent(GanttComponent component) {
        this.component = component;
    }

    public GanttComponent getComponent() {
        return component;
    }

    @Override
    public void createGanttModel() {
        component.createGanttModel();
    }

    @Override
    public List<GanttTaskModel> getGanttTaskModel() {
        return component.getGanttTaskModel();
    }

    @Override
    public GanttRowDataModel getRowdata() {
        return component.getRowdata();
    }

    @Override
    public GanttBuildContext getContext() {
        return component.getContext();
    }

    @Override
    public DynamicObject getDynobj() {
        return component.getDynobj();
    }
}
