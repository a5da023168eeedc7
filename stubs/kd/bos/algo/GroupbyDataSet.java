// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** groupBy(keys) followed by aggregates; finish() gives one row per distinct key, in order of first appearance. */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"sum", field, alias, null});
        return this;
    }

    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        aggregates.add(new String[] {"concat", field, alias, separator});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIndexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = meta.index(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.data()) {
            List<Object> key = new ArrayList<>();
            for (int index : keyIndexes) {
                key.add(Expr.key(row[index]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        int width = keys.length + aggregates.size();
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        for (int i = 0; i < keys.length; i++) {
            names[i] = meta.name(keyIndexes[i]);
            types[i] = meta.getDataType(keyIndexes[i]);
        }
        for (int a = 0; a < aggregates.size(); a++) {
            String[] agg = aggregates.get(a);
            DataType fieldType = meta.getDataType(meta.index(agg[1]));
            names[keys.length + a] = agg[2];
            types[keys.length + a] = "sum".equals(agg[0]) ? Expr.sumType(fieldType) : DataType.StringType;
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            Object[] values = new Object[width];
            for (int i = 0; i < keys.length; i++) {
                values[i] = rows.get(0)[keyIndexes[i]];
            }
            for (int a = 0; a < aggregates.size(); a++) {
                String[] agg = aggregates.get(a);
                int index = meta.index(agg[1]);
                List<Object> column = new ArrayList<>();
                for (Object[] row : rows) {
                    column.add(row[index]);
                }
                values[keys.length + a] = "sum".equals(agg[0])
                        ? Expr.sum(column, meta.getDataType(index)) : concat(column, agg[3]);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    private static String concat(List<Object> column, String separator) {
        StringBuilder sb = null;
        for (Object v : column) {
            if (v != null) {
                sb = sb == null ? new StringBuilder() : sb.append(separator);
                sb.append(v);
            }
        }
        return sb == null ? null : sb.toString();
    }
}
