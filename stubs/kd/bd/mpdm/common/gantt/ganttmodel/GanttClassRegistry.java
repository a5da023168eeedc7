// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Class names registered under a key, in the order of their first registration (a plugin registers on every open). */
public class GanttClassRegistry {
    private final Map<String, Set<String>> classes = new ConcurrentHashMap<>();

    protected void add(String key, String className) {
        Set<String> set = classes.computeIfAbsent(key, k -> new LinkedHashSet<>());
        synchronized (set) {
            set.add(className);
        }
    }

    protected List<String> list(String key) {
        Set<String> set = classes.get(key);
        if (set == null) {
            return new ArrayList<>();
        }
        synchronized (set) {
            return new ArrayList<>(set);
        }
    }

    protected static String key(String dataModelType, String billFormId) {
        return dataModelType + "@" + billFormId;
    }
}
