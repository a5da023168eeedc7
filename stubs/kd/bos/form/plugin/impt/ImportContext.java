// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/** The import in progress: the list that started it and its options (importtype: new, override, ...). */
public class ImportContext {
    private final String listName;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(String listName, String importType) {
        this.listName = listName;
        option.put("importtype", importType);
    }

    public String getListName() {
        return listName;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }
}
