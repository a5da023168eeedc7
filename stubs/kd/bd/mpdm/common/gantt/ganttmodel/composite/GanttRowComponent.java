// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.Collections;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** The row of one record (of the entity rowType) in a view's left tree: pk, number (or bill number), name, row menus. */
public class GanttRowComponent extends GanttComponent {
    private final GanttBuildContext context;
    private final DynamicObject dynobj;
    private final String rowType;
    private GanttRowDataModel rowdata;

    public GanttRowComponent(GanttBuildContext context, DynamicObject dynobj, String rowType) {
        this.context = context;
        this.dynobj = dynobj;
        this.rowType = rowType;
    }

    @Override
    public void createGanttModel() {
        rowdata = new GanttRowDataModel();
        rowdata.setId(String.valueOf(dynobj.getPkValue()));
        String number = text(dynobj.containsProperty("number") ? "number" : "billno");
        rowdata.setNumber(number);
        String name = text(dynobj.containsProperty("name") ? "name" : context.getNameField());
        rowdata.setName(name == null ? number : name);
        rowdata.setMenus(GanttMenusUtils.getMenums(rowType + "_" + context.getBillFormId()));
    }

    private String text(String field) {
        Object value = field == null ? null : dynobj.get(field);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public List<GanttTaskModel> getGanttTaskModel() {
        return Collections.emptyList();
    }

    @Override
    public GanttRowDataModel getRowdata() {
        return rowdata;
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
