// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/** The commands that handle dragging a task bar, by task entity and bill form. */
public final class GanttTaskMoveSingleton extends GanttClassRegistry {
    private static final GanttTaskMoveSingleton INSTANCE = new GanttTaskMoveSingleton();

    private GanttTaskMoveSingleton() {
    }

    public static GanttTaskMoveSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDragCommand(String dataModelType, String billFormId, String className) {
        add(key(dataModelType, billFormId), className);
    }

    public List<String> getDragCommands(String dataModelType, String billFormId) {
        return list(key(dataModelType, billFormId));
    }
}
