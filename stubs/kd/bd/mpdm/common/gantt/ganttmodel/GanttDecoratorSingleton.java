// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/** Decorators of the task bars of each bill, by task entity (AbstractGanttDecorator). */
public final class GanttDecoratorSingleton extends GanttClassRegistry {
    private static final GanttDecoratorSingleton INSTANCE = new GanttDecoratorSingleton();

    private GanttDecoratorSingleton() {
    }

    public static GanttDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String dataModelType, String className) {
        add(dataModelType, className);
    }

    public List<String> getDecoratorClasses(String dataModelType) {
        return list(dataModelType);
    }
}
