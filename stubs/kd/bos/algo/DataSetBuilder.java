// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Adds a row; each value is converted to its column's DataType. */
    public DataSetBuilder append(Object[] values) {
        if (values.length != meta.size()) {
            throw new IllegalArgumentException(values.length + " values for " + meta.size() + " fields");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = meta.getDataType(i).convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
