// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.GanttViewData;
import kd.bos.dataentity.entity.DynamicObject;

/** The task view: a row per bill the filters select, its bars on its own row. */
public class GanttModelTaskViewDataBuild {
    public Map<String, Object> getTaskViewData(GanttBuildContext context, String entryTag) {
        DynamicObject[] bills = GanttViewData.loadTasks(context);
        List<GanttTaskModel> tasks = GanttViewData.buildTasks(context, bills, "pageData", entryTag);
        tasks = GanttViewData.decorateAll(context, bills, tasks, entryTag);
        return GanttViewData.summarize(context, GanttViewData.groupData(GanttViewData.buildRows(context, Arrays.asList(bills),
                context.getDataModelType()), tasks));
    }
}
