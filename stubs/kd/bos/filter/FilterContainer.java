// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** The filter panel of a list: its common filter columns and the values chosen in them. */
public class FilterContainer extends Control {
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final CachedFilterValues cachedFilterValues = new CachedFilterValues();

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public void setCommonFilterColumns(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public CachedFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public FilterColumn getColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }
}
