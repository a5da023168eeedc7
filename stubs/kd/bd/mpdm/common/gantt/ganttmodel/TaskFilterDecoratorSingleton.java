// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/** Decorators of the filters a view reads its tasks with, by task entity and bill form (AbstractTaskFilterDecorator). */
public final class TaskFilterDecoratorSingleton extends GanttClassRegistry {
    private static final TaskFilterDecoratorSingleton INSTANCE = new TaskFilterDecoratorSingleton();

    private TaskFilterDecoratorSingleton() {
    }

    public static TaskFilterDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String dataModelType, String billFormId, String className) {
        add(key(dataModelType, billFormId), className);
    }

    public List<String> getDecoratorClasses(String dataModelType, String billFormId) {
        return list(key(dataModelType, billFormId));
    }
}
