// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Objects a gantt page keeps (contexts, task lists, loaded bills), by page id and key; putting null removes. */
public final class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    private GanttBigObjectCache() {
    }

    public static void put(String pageId, String key, Object value) {
        Map<String, Object> page = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
        if (value == null) {
            page.remove(key);
        } else {
            page.put(key, value);
        }
    }

    public static Object get(String pageId, String key) {
        Map<String, Object> page = PAGES.get(pageId);
        return page == null ? null : page.get(key);
    }
}
