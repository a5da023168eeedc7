// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A conversion rule from the metadata: {"id", "name", "source", "target", "enabled", "visible",
 * "fields": {targetField: sourcePath}, "params": {targetField: customParam},
 * "entries": {targetEntry: {"source": sourceEntry, "fields": {targetField: rowPath}}}}.
 */
public class ConvertRuleElement {
    private final String id;
    private final LocaleString name;
    private final String source;
    private final String target;
    private final boolean enabled;
    private final boolean visibled;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> entrySources = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> entryFields = new LinkedHashMap<>();

    public ConvertRuleElement(JSONObject rule) {
        id = rule.getString("id");
        name = new LocaleString(rule.containsKey("name") ? rule.getString("name") : id);
        source = rule.getString("source");
        target = rule.getString("target");
        enabled = !Boolean.FALSE.equals(rule.getBoolean("enabled"));
        visibled = !Boolean.FALSE.equals(rule.getBoolean("visible"));
        putAll(fields, rule.getJSONObject("fields"));
        putAll(params, rule.getJSONObject("params"));
        JSONObject entries = rule.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject spec = entries.getJSONObject(entry);
                entrySources.put(entry, spec.getString("source"));
                Map<String, String> rowFields = new LinkedHashMap<>();
                putAll(rowFields, spec.getJSONObject("fields"));
                entryFields.put(entry, rowFields);
            }
        }
    }

    private static void putAll(Map<String, String> map, JSONObject json) {
        if (json != null) {
            for (String key : json.keySet()) {
                map.put(key, json.getString(key));
            }
        }
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return source;
    }

    public String getTargetEntityNumber() {
        return target;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisibled() {
        return visibled;
    }

    /** Target header field to source path (dotted into basedata). */
    public Map<String, String> getFields() {
        return fields;
    }

    /** Target header field to the name of a custom parameter of the push. */
    public Map<String, String> getParams() {
        return params;
    }

    /** Target entry to the source entry whose rows it gets, one row for each. */
    public Map<String, String> getEntrySources() {
        return entrySources;
    }

    /** Target entry to its row fields: target row field to a path on the source row (or header). */
    public Map<String, Map<String, String>> getEntryFields() {
        return entryFields;
    }
}
