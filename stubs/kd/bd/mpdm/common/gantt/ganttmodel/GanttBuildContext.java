// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * One data model (view) of a gantt page: its gantt source (the configuration object), and the rules that
 * GanttCommandUtils.resolutionGanttSourceToRule reads from it (task entity, view type, time fields, filters).
 */
public class GanttBuildContext {
    private final String pageId;
    private final String billFormId;
    private final String dataModelType;
    private final DynamicObject mGanttSourceObj;
    private final List<QFilter> listFilters;
    private final PreModel preModel = new PreModel();
    private String taskEntity;
    private String resourceField;
    private String nameField;
    private String ganttViewType;
    private String crossType;
    private String[] timeFields = new String[0];
    private List<QFilter> qFilters = new ArrayList<>();

    public GanttBuildContext(String pageId, String billFormId, String dataModelType, DynamicObject ganttSourceObj,
            List<QFilter> listFilters) {
        this.pageId = pageId;
        this.billFormId = billFormId;
        this.dataModelType = dataModelType;
        this.mGanttSourceObj = ganttSourceObj;
        this.listFilters = listFilters;
    }

    public String getPageId() {
        return pageId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getDataModelType() {
        return dataModelType;
    }

    public DynamicObject getmGanttSourceObj() {
        return mGanttSourceObj;
    }

    /** The list's own filters when the gantt was loaded. */
    public List<QFilter> getListFilters() {
        return listFilters;
    }

    public PreModel getPreModel() {
        return preModel;
    }

    public String getTaskEntity() {
        return taskEntity;
    }

    public void setTaskEntity(String taskEntity) {
        this.taskEntity = taskEntity;
    }

    public String getResourceField() {
        return resourceField;
    }

    public void setResourceField(String resourceField) {
        this.resourceField = resourceField;
    }

    public String getNameField() {
        return nameField;
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public String getGanttViewType() {
        return ganttViewType;
    }

    public void setGanttViewType(String ganttViewType) {
        this.ganttViewType = ganttViewType;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public String[] getTimeFields() {
        return timeFields;
    }

    public void setTimeFields(String[] timeFields) {
        this.timeFields = timeFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The page's choices: whether the to-do list (tasks without a resource) shows beside the gantt. */
    public static class PreModel {
        private boolean toDoShow;

        public boolean getToDoShow() {
            return toDoShow;
        }

        public void setToDoShow(boolean toDoShow) {
            this.toDoShow = toDoShow;
        }
    }
}
