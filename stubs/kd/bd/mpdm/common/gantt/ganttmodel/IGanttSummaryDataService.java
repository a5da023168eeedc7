// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

/**
 * The summary data of a gantt view (GanttSummarySingleton registers the class by task entity and bill form): built
 * from the view's rows and placed bars after they are decorated, and sent with them as "summaryData".
 */
public interface IGanttSummaryDataService {
    Object getSummaryData(GanttBuildContext context, List<GanttRowDataModel> rows, List<GanttTaskModel> tasks);
}
