// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Rows held in memory. Reading (hasNext/next, for-each, iterator) moves one cursor, so a DataSet is
 * read once; the operations below always work on all of its rows and return a new DataSet.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
        AlgoContext.track(this);
    }

    List<Object[]> data() {
        if (rows == null) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < data().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, data().get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return data().isEmpty();
    }

    @Override
    public void close() {
        rows = null;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(data()));
    }

    public DataSet filter(String condition) {
        Expr expr = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : data()) {
            if (Expr.isTrue(expr.eval(meta, row))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    /** Each argument is one select item or a comma-separated list of them: "expr [[as] alias]". */
    public DataSet select(String... fields) {
        return project(Expr.items(fields));
    }

    public DataSet addField(String expression, String alias) {
        List<Expr.Item> items = Expr.items(meta.getFieldNames());
        items.add(new Expr.Item(Expr.parse(expression), alias));
        return project(items);
    }

    public DataSet updateField(String field, String expression) {
        List<Expr.Item> items = Expr.items(meta.getFieldNames());
        int index = meta.index(field);
        items.set(index, new Expr.Item(Expr.parse(expression), meta.name(index)));
        return project(items);
    }

    /** "select item, ..." over this DataSet; if every item is an aggregate (SUM) the result is one row. */
    public DataSet executeSql(String sql) {
        String text = sql.trim();
        if (!text.regionMatches(true, 0, "select ", 0, 7)) {
            throw new IllegalArgumentException("only 'select ...' is supported: " + sql);
        }
        List<Expr.Item> items = Expr.items(new String[] {text.substring(7)});
        int aggregates = 0;
        for (Expr.Item item : items) {
            if (item.expr instanceof Expr.Sum) {
                aggregates++;
            }
        }
        if (aggregates == 0) {
            return project(items);
        }
        if (aggregates != items.size()) {
            throw new IllegalArgumentException("aggregates mixed with plain fields: " + sql);
        }
        Object[] row = new Object[items.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = ((Expr.Sum) items.get(i).expr).aggregate(meta, data());
        }
        List<Object[]> out = new ArrayList<>();
        out.add(row);
        return new DataSet(Expr.meta(items, meta), out);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** Rows of this DataSet followed by the rows of the other, matched by column position. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union of " + meta.size() + " and " + other.meta.size() + " fields");
        }
        List<Object[]> out = new ArrayList<>(data());
        out.addAll(other.data());
        return new DataSet(meta, out);
    }

    /** Each argument is "field" or "field asc|desc"; nulls sort first in ascending order. */
    public DataSet orderBy(String... fields) {
        Comparator<Object[]> order = null;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            final int index = meta.index(parts[0]);
            final boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    int r = Expr.compareNullsFirst(a[index], b[index]);
                    return desc ? -r : r;
                }
            };
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(data());
        if (order != null) {
            out.sort(order);
        }
        return new DataSet(meta, out);
    }

    private DataSet project(List<Expr.Item> items) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : data()) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).expr.eval(meta, row);
            }
            out.add(values);
        }
        return new DataSet(Expr.meta(items, meta), out);
    }
}
