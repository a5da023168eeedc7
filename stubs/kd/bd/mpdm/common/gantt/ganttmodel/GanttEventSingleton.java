// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The command class of each menu number, for one bill form or (registered without one) for every form. */
public final class GanttEventSingleton {
    private static final GanttEventSingleton INSTANCE = new GanttEventSingleton();
    private final Map<String, String> commands = new ConcurrentHashMap<>();

    private GanttEventSingleton() {
    }

    public static GanttEventSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerEventCommand(String name, String className) {
        commands.put(name, className);
    }

    public void registerEventCommand(String name, String billFormId, String className) {
        commands.put(name + "@" + billFormId, className);
    }

    /** The class registered for the bill form, else the one registered for every form, else null. */
    public String getEventCommand(String name, String billFormId) {
        String className = commands.get(name + "@" + billFormId);
        return className != null ? className : commands.get(name);
    }
}
