// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/** Decorators of all the task bars of a view, by task entity (AbstractAllTaskDecorator). */
public final class AllTaskDecoratorSingleton extends GanttClassRegistry {
    private static final AllTaskDecoratorSingleton INSTANCE = new AllTaskDecoratorSingleton();

    private AllTaskDecoratorSingleton() {
    }

    public static AllTaskDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String dataModelType, String className) {
        add(dataModelType, className);
    }

    public List<String> getDecoratorClasses(String dataModelType) {
        return list(dataModelType);
    }
}
