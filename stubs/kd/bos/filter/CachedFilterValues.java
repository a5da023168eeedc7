// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the filter container holds: the values chosen per field, and the entry entity they filter. */
public class CachedFilterValues {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();
    private String entryEntity;

    public Map<String, List<Object>> getValues() {
        return values;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }
}
