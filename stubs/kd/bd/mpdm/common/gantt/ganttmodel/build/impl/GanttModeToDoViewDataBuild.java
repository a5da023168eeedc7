// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.GanttViewData;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;

/** The to-do list: the bars not yet on a resource (cached as "todoTaskList"), under a row per bill that has one. */
public class GanttModeToDoViewDataBuild {
    public Map<String, Object> getToDoData(GanttBuildContext context, String entryTag) {
        DynamicObject[] bills = GanttViewData.loadTasks(context);
        List<GanttTaskModel> tasks = GanttViewData.buildTasks(context, bills, "todo", entryTag);
        GanttCacheUtils.cacheBigObjectWithDataModel(new PageCache(context.getPageId()), context.getDataModelType(),
                "todoTaskList", tasks);
        Set<String> billIds = new HashSet<>();
        for (GanttTaskModel task : tasks) {
            billIds.add(task.getBillId());
        }
        List<DynamicObject> withTodo = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (billIds.contains(String.valueOf(bill.getPkValue()))) {
                withTodo.add(bill);
            }
        }
        return GanttViewData.groupData(GanttViewData.buildRows(context, withTodo, context.getTaskEntity()), tasks);
    }
}
