// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bd.mpdm.common.enums.GanttViewTypeEnum;
import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The task bars of one bill: a bar per entry row (per bill without an entry tag), dated by the gantt source's
 * task time fields. With a resource field, "todo" takes the rows without a resource; a resource view's page
 * takes the rows with one and puts each on its resource's row; a task view's page takes every row, on its bill.
 */
public class GanttTaskComponent extends GanttComponent {
    private final GanttBuildContext context;
    private final DynamicObject dynobj;
    private final String ganttType;
    private final String entryTag;
    private final List<GanttTaskModel> tasks = new ArrayList<>();

    public GanttTaskComponent(GanttBuildContext context, DynamicObject dynobj, String ganttType, String entryTag) {
        this.context = context;
        this.dynobj = dynobj;
        this.ganttType = ganttType;
        this.entryTag = entryTag;
    }

    @Override
    public void createGanttModel() {
        tasks.clear();
        boolean todo = "todo".equals(ganttType);
        boolean taskView = GanttViewTypeEnum.TASK.getValue().equals(context.getGanttViewType());
        String resourceField = context.getResourceField();
        List<DynamicObject> rows = StringUtils.isBlank(entryTag) ? Collections.singletonList(dynobj)
                : dynobj.getDynamicObjectCollection(entryTag);
        String menuKey = context.getTaskEntity() + "_" + context.getBillFormId();
        for (DynamicObject row : rows) {
            Object resource = StringUtils.isBlank(resourceField) ? null : row.get(resourceField);
            if (resource instanceof DynamicObject) {
                resource = ((DynamicObject) resource).getPkValue();
            }
            boolean placed = StringUtils.isBlank(resourceField) || resource != null;
            if (todo ? placed : !taskView && !placed) {
                continue;
            }
            GanttTaskModel task = new GanttTaskModel();
            task.setTaskId(context.getTaskEntity() + "_" + row.getPkValue());
            task.setTaskEntryId(String.valueOf(row.getPkValue()));
            task.setBillId(String.valueOf(dynobj.getPkValue()));
            task.setName(StringUtils.isBlank(context.getNameField()) ? null : dynobj.getString(context.getNameField()));
            task.setStartDate(time(row, 0));
            task.setEndDate(time(row, 1));
            task.setGroupId(taskView || todo ? String.valueOf(dynobj.getPkValue()) : String.valueOf(resource));
            task.setCrossObj(GanttCrossObjectEnum.TASK.getValue());
            task.setCrossType(context.getCrossType());
            task.setDataModelType(context.getDataModelType());
            task.setMetaKey(context.getTaskEntity());
            task.setGanttType(ganttType);
            task.setMenus(todo ? GanttMenusUtils.getToDoTaskMenums(menuKey) : GanttMenusUtils.getTaskMenums(menuKey));
            tasks.add(task);
        }
    }

    private long time(DynamicObject row, int index) {
        String[] fields = context.getTimeFields();
        if (fields.length <= index) {
            return 0L;
        }
        // a time field outside the entry (no "entrytag." prefix) is the bill's own
        boolean inEntry = StringUtils.isBlank(entryTag) || fields[index].startsWith(entryTag + ".");
        Object value = inEntry ? row.get(GanttUtils.fieldInEntry(fields[index], entryTag)) : dynobj.get(fields[index]);
        return value instanceof Date ? ((Date) value).getTime() : 0L;
    }

    @Override
    public List<GanttTaskModel> getGanttTaskModel() {
        return tasks;
    }

    @Override
    public GanttRowDataModel getRowdata() {
        return null;
    }

    @Override
    public GanttBuildContext getContext() {
        return context;
    }

    @Override
    public DynamicObject getDynobj() {
        return dynobj;
    }
}
