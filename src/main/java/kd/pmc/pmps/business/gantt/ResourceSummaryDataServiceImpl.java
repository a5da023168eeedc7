/*
 * Counts, for each Gantt row, how many distinct resource plans have bars on it, so a plan split
 * into several sections on one row counts once. The result maps each row id to its count in row
 * order.
 */
package kd.pmc.pmps.business.gantt;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.IGanttSummaryDataService;

/**
 * 检修主资源工作台汇总数据：每个资源行上排布的资源计划数（同一资源计划的多个区段只计一次），按行顺序
 */
public class ResourceSummaryDataServiceImpl implements IGanttSummaryDataService {

    @Override
    public Object getSummaryData(GanttBuildContext context, List<GanttRowDataModel> rows, List<GanttTaskModel> tasks) {
        // Every row is seeded with an empty set first, so rows without bars report 0 and the map
        // keeps the rows' order.
        Map<String, Set<String>> plans = new LinkedHashMap<>(rows.size());
        for (GanttRowDataModel row : rows) {
            plans.put(row.getId(), new HashSet<>(4));
        }
        for (GanttTaskModel task : tasks) {
            // Bars whose group id is not a row id are ignored. Example: row A with bars from plans
            // P1, P1 and P2 gives A → 2.
            Set<String> rowPlans = plans.get(task.getGroupId());
            if (rowPlans != null) {
                rowPlans.add(task.getBillId());
            }
        }
        Map<String, Integer> summary = new LinkedHashMap<>(plans.size());
        plans.forEach((rowId, rowPlans) -> summary.put(rowId, rowPlans.size()));
        return summary;
    }
}
