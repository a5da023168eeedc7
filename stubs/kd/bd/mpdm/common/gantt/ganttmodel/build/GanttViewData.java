// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.AllTaskDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttResourceDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttSummarySingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.IGanttSummaryDataService;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAllTaskDecorator;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.GanttComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.GanttRowComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.GanttTaskComponent;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** The steps the view builds share: read the bills, build and decorate bars and rows, cache what commands read. */
public final class GanttViewData {
    private GanttViewData() {
    }

    /** The stored bills of the task entity that the context's filters select; cached and listed in "entityVersionMap". */
    public static DynamicObject[] loadTasks(GanttBuildContext context) {
        List<DynamicObject> found = Store.get().find(context.getTaskEntity(), context.getQFilters().toArray(new QFilter[0]));
        DynamicObject[] tasks = found.toArray(new DynamicObject[0]);
        String key = context.getDataModelType() + "_" + context.getTaskEntity() + "_data";
        GanttBigObjectCache.put(context.getPageId(), key, tasks);
        Map<String, String> versions = new HashMap<>(2);
        versions.put(key, String.valueOf(System.currentTimeMillis()));
        GanttCacheUtils.cacheBigObjectWithDataModel(new PageCache(context.getPageId()), context.getDataModelType(),
                "entityVersionMap", versions);
        return tasks;
    }

    public static List<GanttTaskModel> buildTasks(GanttBuildContext context, DynamicObject[] bills, String ganttType,
            String entryTag) {
        List<String> decorators = GanttDecoratorSingleton.getSingleInstance().getDecoratorClasses(context.getTaskEntity());
        List<GanttTaskModel> tasks = new ArrayList<>();
        for (DynamicObject bill : bills) {
            GanttComponent component = GanttComponent.decorate(new GanttTaskComponent(context, bill, ganttType, entryTag),
                    decorators);
            component.createGanttModel();
            tasks.addAll(component.getGanttTaskModel());
        }
        return tasks;
    }

    /** The rows of these records of the entity rowType, with the row menus and row decorators of that entity. */
    public static List<GanttRowDataModel> buildRows(GanttBuildContext context, List<DynamicObject> records, String rowType) {
        List<String> decorators = GanttResourceDecoratorSingleton.getSingleInstance().getDecoratorClasses(rowType);
        List<GanttRowDataModel> rows = new ArrayList<>();
        for (DynamicObject record : records) {
            GanttComponent component = GanttComponent.decorate(new GanttRowComponent(context, record, rowType), decorators);
            component.createGanttModel();
            rows.add(component.getRowdata());
        }
        return rows;
    }

    /** Caches the bars as "taskDataList" and lets the all-task decorators of the task entity change them. */
    public static List<GanttTaskModel> decorateAll(GanttBuildContext context, DynamicObject[] bills,
            List<GanttTaskModel> tasks, String entryTag) {
        PageCache cache = new PageCache(context.getPageId());
        GanttCacheUtils.cacheBigObjectWithDataModel(cache, context.getDataModelType(), "taskDataList", tasks);
        List<GanttTaskModel> result = tasks;
        for (String className : AllTaskDecoratorSingleton.getSingleInstance().getDecoratorClasses(context.getTaskEntity())) {
            AbstractAllTaskDecorator decorator = GanttUtils.newInstance(className);
            decorator.init(context, bills, entryTag);
            List<GanttTaskModel> decorated = decorator.decoratorTasks();
            if (decorated != null) {
                result = decorated;
                GanttCacheUtils.cacheBigObjectWithDataModel(cache, context.getDataModelType(), "taskDataList", result);
            }
        }
        return result;
    }

    /** Adds what the summary classes registered for the task entity and bill form return, as "summaryData". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> summarize(GanttBuildContext context, Map<String, Object> data) {
        for (String className : GanttSummarySingleton.getSingleInstance().getSummaryImplClasses(context.getTaskEntity(),
                context.getBillFormId())) {
            IGanttSummaryDataService service = GanttUtils.newInstance(className);
            data.put("summaryData", service.getSummaryData(context, (List<GanttRowDataModel>) data.get("rows"),
                    (List<GanttTaskModel>) data.get("tasks")));
        }
        return data;
    }

    public static Map<String, Object> groupData(List<GanttRowDataModel> rows, List<GanttTaskModel> tasks) {
        Map<String, Object> data = new HashMap<>(3);
        data.put("rows", rows);
        data.put("tasks", tasks);
        return data;
    }
}
