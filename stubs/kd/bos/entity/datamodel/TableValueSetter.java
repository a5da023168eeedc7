// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of values for named fields, to fill entry rows in one call. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        int index = fields.indexOf(field);
        Object[] values = rows.get(row);
        return index < values.length ? values[index] : null;
    }
}
