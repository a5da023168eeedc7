// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.GanttViewData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** The resource view: a row per stored record of the data model's entity, the placed bars on their resource's row. */
public class GanttModelResouceViewDataBuild {
    public Map<String, Object> getResourceData(GanttBuildContext context, String entryTag) {
        DynamicObject[] bills = GanttViewData.loadTasks(context);
        List<GanttTaskModel> tasks = GanttViewData.buildTasks(context, bills, "pageData", entryTag);
        tasks = GanttViewData.decorateAll(context, bills, tasks, entryTag);
        return GanttViewData.summarize(context, GanttViewData.groupData(GanttViewData.buildRows(context,
                Store.get().find(context.getDataModelType()), context.getDataModelType()), tasks));
    }
}
