// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/** The summary data classes registered by task entity and bill form (IGanttSummaryDataService). */
public final class GanttSummarySingleton extends GanttClassRegistry {
    private static final GanttSummarySingleton INSTANCE = new GanttSummarySingleton();

    private GanttSummarySingleton() {
    }

    public static GanttSummarySingleton getSingleInstance() {
        return INSTANCE;
    }

    public void registerSummaryImplClass(String dataModelType, String billFormId, String className) {
        add(key(dataModelType, billFormId), className);
    }

    public List<String> getSummaryImplClasses(String dataModelType, String billFormId) {
        return list(key(dataModelType, billFormId));
    }
}
