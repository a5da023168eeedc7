// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sees every task bar of a view at once, after they are built and cached as the data model's "taskDataList";
 * what decoratorTasks returns (unless null) becomes the view's task list.
 */
public abstract class AbstractAllTaskDecorator {
    private GanttBuildContext context;
    private DynamicObject[] tasks;
    private String entryTag;

    public void init(GanttBuildContext context, DynamicObject[] tasks, String entryTag) {
        this.context = context;
        this.tasks = tasks;
        this.entryTag = entryTag;
    }

    public abstract List<GanttTaskModel> decoratorTasks();

    public GanttBuildContext getContext() {
        return context;
    }

    public DynamicObject getmGanttSourceObj() {
        return context.getmGanttSourceObj();
    }

    public String getPageId() {
        return context.getPageId();
    }

    /** The bills of the task entity that the view shows. */
    public DynamicObject[] getTasks() {
        return tasks;
    }

    public String getEntryTag() {
        return entryTag;
    }
}
