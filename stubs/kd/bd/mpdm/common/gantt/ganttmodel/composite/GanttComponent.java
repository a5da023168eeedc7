// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;

/** Builds the gantt model of one record (its task bars, or its row); decorators wrap it. */
public abstract class GanttComponent {
    public abstract void createGanttModel();

    public abstract List<GanttTaskModel> getGanttTaskModel();

    public abstract GanttRowDataModel getRowdata();

    public abstract GanttBuildContext getContext();

    public abstract DynamicObject getDynobj();

    /** Wraps the component in the decorators of these classes, the first registered innermost. */
    public static GanttComponent decorate(GanttComponent component, List<String> decoratorClasses) {
        GanttComponent current = component;
        for (String className : decoratorClasses) {
            AbstractGanttDecorator decorator = GanttUtils.newInstance(className);
            decorator.setComponent(current);
            current = decorator;
        }
        return current;
    }
}
