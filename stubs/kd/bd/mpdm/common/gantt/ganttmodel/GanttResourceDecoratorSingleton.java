// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/** Decorators of the rows of a view, by the view's data model type (AbstractResourceDecorator). */
public final class GanttResourceDecoratorSingleton extends GanttClassRegistry {
    private static final GanttResourceDecoratorSingleton INSTANCE = new GanttResourceDecoratorSingleton();

    private GanttResourceDecoratorSingleton() {
    }

    public static GanttResourceDecoratorSingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerDecoratorClass(String dataModelType, String className) {
        add(dataModelType, className);
    }

    public List<String> getDecoratorClasses(String dataModelType) {
        return list(dataModelType);
    }
}
