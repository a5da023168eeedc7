// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.enums.GanttViewTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModeToDoViewDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelResouceViewDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelTaskViewDataBuild;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;

/**
 * Loads and refreshes the gantt of a list page. The gantt source is the "gantt" object in the metadata of the
 * list's bill form: {"datamodels": [{"datamodeltype", "gantttype" (task|resource), "ctlkey", "taskentity",
 * "entrytag", "namefield", "resourcefield", "todoshow", "timefield", "daysbefore", "daysafter",
 * "filter" ({field: value} the bars hold)}],
 * "crossobjects": [{"crossobj": "task", "crosstype", "startfield", "endfield"}]} (time fields as entrytag.field).
 */
public final class GanttUtils {
    private GanttUtils() {
    }

    public static GanttTaskModel getGanttTaskModel(String filterDataJson) {
        return JSON.parseObject(filterDataJson, GanttTaskModel.class);
    }

    public static String getBillFormId(IFormView view) {
        return ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
    }

    /** The gantt source of a bill form, as an object with the entries "datamodels" and "crossobjects". */
    public static DynamicObject loadGanttSource(String billFormId) {
        JSONObject form = Metadata.form(billFormId);
        JSONObject gantt = form == null ? null : form.getJSONObject("gantt");
        if (gantt == null) {
            throw new IllegalStateException("the metadata of " + billFormId + " has no gantt");
        }
        DynamicObject source = new DynamicObject(new DynamicObjectType("mpdm_gantt_source"));
        source.set("billformid", billFormId);
        for (String key : gantt.keySet()) {
            Object value = gantt.get(key);
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = source.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) value) {
                    DynamicObject row = rows.addNew();
                    ((JSONObject) item).forEach(row::set);
                }
            } else {
                source.set(key, value);
            }
        }
        return source;
    }

    /** The data model row of the gantt source, or null. */
    public static DynamicObject getDataModelEntity(DynamicObject ganttSourceObj, String dataModelType) {
        for (DynamicObject model : ganttSourceObj.getDynamicObjectCollection("datamodels")) {
            if (StringUtils.equals(dataModelType, model.getString("datamodeltype"))) {
                return model;
            }
        }
        return null;
    }

    /** The start and end time fields (entrytag.field) of the first cross object of this kind and type; none: empty. */
    public static String[] getTimeFieldDataSource(String crossObj, String crossType, DynamicObject ganttSourceObj) {
        List<String> fields = new ArrayList<>(2);
        for (DynamicObject cross : ganttSourceObj.getDynamicObjectCollection("crossobjects")) {
            if (StringUtils.equals(crossObj, cross.getString("crossobj")) && StringUtils.equals(crossType, cross.getString("crosstype"))) {
                for (String key : new String[] {"startfield", "endfield"}) {
                    if (StringUtils.isNotBlank(cross.getString(key))) {
                        fields.add(cross.getString(key));
                    }
                }
                break;
            }
        }
        return fields.toArray(new String[0]);
    }

    /** The field's name within an entry row: "entry.start" gives "start" for the entry "entry". */
    public static String fieldInEntry(String field, String entryTag) {
        return StringUtils.isNotBlank(entryTag) && field.startsWith(entryTag + ".") ? field.substring(entryTag.length() + 1) : field;
    }

    public static Map<String, Object> getReResult(String eventName) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("eventName", eventName);
        return result;
    }

    /** Sends the result to the gantt control: the view records it as the control's metadata and shows a line. */
    public static void sendGanttMessage(IFormView view, String ctlKey, Map<String, Object> result) {
        view.updateControlMetadata(ctlKey, result);
        if (view instanceof FormView) {
            StringBuilder line = new StringBuilder(ctlKey + " " + result.get("eventName"));
            for (Map.Entry<String, Object> e : result.entrySet()) {
                if (e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).containsKey("tasks")) {
                    Map<?, ?> data = (Map<?, ?>) e.getValue();
                    line.append(", ").append(e.getKey()).append(": ").append(((List<?>) data.get("rows")).size())
                            .append(" rows, tasks ").append(data.get("tasks"));
                    if (data.containsKey("summaryData")) {
                        line.append(", summary ").append(data.get("summaryData"));
                    }
                }
            }
            ((FormView) view).show("gantt", line.toString());
        }
    }

    /** Loads the gantt of a list page: a build context per data model of the gantt source, then the first refresh. */
    public static void ganttLoad(IFormView view) {
        String pageId = view.getPageId();
        String billFormId = getBillFormId(view);
        DynamicObject source = loadGanttSource(billFormId);
        IPageCache pageCache = view.getPageCache();
        GanttCacheUtils.bindPage(pageCache, pageId);
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> listFilters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            listFilters.add(parameter.getListFilterParameter().getFilter());
        }
        for (DynamicObject model : source.getDynamicObjectCollection("datamodels")) {
            String dataModelType = model.getString("datamodeltype");
            GanttBuildContext context = new GanttBuildContext(pageId, billFormId, dataModelType, source, listFilters);
            GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "ganttBuildContext", context);
            GanttDataUtils.register(pageId, dataModelType, model.getString("ctlkey"));
        }
        ganttRefresh(view);
    }

    /** Reads every data model of the page again from the store and sends it to its control. */
    public static void ganttRefresh(IFormView view) {
        String pageId = view.getPageId();
        IPageCache pageCache = view.getPageCache();
        Map<String, String> controls = GanttDataUtils.getModelTypeToCtrlMap(pageId);
        for (String dataModelType : GanttDataUtils.getDataModelTypeList(pageId)) {
            GanttBuildContext context = (GanttBuildContext) GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache,
                    dataModelType, "ganttBuildContext");
            GanttCommandUtils.resolutionGanttSourceToRule(context, context.getmGanttSourceObj());
            String entryTag = GanttCacheUtils.getCacheWithDataModel(pageCache, dataModelType, "entryTag");
            Map<String, Object> result = getReResult("gtRefreshGanttData");
            result.put("success", Boolean.TRUE);
            result.put("ganttType", "pageData");
            if (GanttViewTypeEnum.TASK.getValue().equals(context.getGanttViewType())) {
                result.put("pageData", new GanttModelTaskViewDataBuild().getTaskViewData(context, entryTag));
            } else {
                result.put("pageData", new GanttModelResouceViewDataBuild().getResourceData(context, entryTag));
            }
            if (context.getPreModel().getToDoShow()) {
                result.put("todo", new GanttModeToDoViewDataBuild().getToDoData(context, entryTag));
            }
            Object pageShowSet = GanttBigObjectCache.get(pageId, "defaultPageShowSet");
            if (pageShowSet != null) {
                result.put("pageShowSet", pageShowSet);
            }
            sendGanttMessage(view, controls.get(dataModelType), result);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
