// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** The filter items of a report search (one per filter field) and the QFilters added to it. */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.removeIf(i -> i.getPropName().equals(propName));
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of this field, or null when the report has no such filter field. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
