// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The data models a gantt page shows and the gantt control of each, in the order of the gantt source. */
public final class GanttDataUtils {
    private static final String CONTROLS = "modelTypeToCtrlMap";

    private GanttDataUtils() {
    }

    public static List<String> getDataModelTypeList(String pageId) {
        return new ArrayList<>(getModelTypeToCtrlMap(pageId).keySet());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getModelTypeToCtrlMap(String pageId) {
        Map<String, String> controls = (Map<String, String>) GanttBigObjectCache.get(pageId, CONTROLS);
        return controls == null ? new LinkedHashMap<>() : new LinkedHashMap<>(controls);
    }

    static void register(String pageId, String dataModelType, String ctlKey) {
        Map<String, String> controls = getModelTypeToCtrlMap(pageId);
        controls.put(dataModelType, ctlKey);
        GanttBigObjectCache.put(pageId, CONTROLS, controls);
    }
}
