// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bos.dataentity.entity.LocaleString;

/**
 * The menus plugins register under "entity_billFormId": on the rows of the left tree, on placed task bars and
 * on to-do task bars. A menu number registered again under the same key replaces the earlier entry.
 */
public final class GanttMenusUtils {
    private static final Map<String, List<GanttEnumModel>> ROW_MENUS = new ConcurrentHashMap<>();
    private static final Map<String, List<GanttEnumModel>> TASK_MENUS = new ConcurrentHashMap<>();
    private static final Map<String, List<GanttEnumModel>> TODO_MENUS = new ConcurrentHashMap<>();

    private GanttMenusUtils() {
    }

    public static void registerMenums(LocaleString name, String cbNumber, int index, String key) {
        register(ROW_MENUS, name, cbNumber, index, key);
    }

    public static void registerTaskMenums(LocaleString name, String cbNumber, int index, String key) {
        register(TASK_MENUS, name, cbNumber, index, key);
    }

    public static void registerToDoTaskMenums(LocaleString name, String cbNumber, int index, String key) {
        register(TODO_MENUS, name, cbNumber, index, key);
    }

    public static List<GanttEnumModel> getMenums(String key) {
        return copy(ROW_MENUS, key);
    }

    public static List<GanttEnumModel> getTaskMenums(String key) {
        return copy(TASK_MENUS, key);
    }

    public static List<GanttEnumModel> getToDoTaskMenums(String key) {
        return copy(TODO_MENUS, key);
    }

    private static void register(Map<String, List<GanttEnumModel>> menus, LocaleString name, String cbNumber, int index,
            String key) {
        List<GanttEnumModel> list = menus.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (list) {
            list.removeIf(m -> m.getCbNumber().equals(cbNumber));
            list.add(new GanttEnumModel(name.getLocaleValue(), cbNumber, index));
            list.sort(Comparator.comparingInt(GanttEnumModel::getIndex));
        }
    }

    private static List<GanttEnumModel> copy(Map<String, List<GanttEnumModel>> menus, String key) {
        List<GanttEnumModel> list = menus.get(key);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
