// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Metadata;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * One statement: "select c1, c2 from table [where ...]" or "update table set c = v [, ...] [where ...]",
 * where the condition is predicates "c = v" or "c in (v, ...)" joined by "and", and a value is ?, a
 * quoted string or a number. A table is the table of an entity (its alias) or of one of its entries; a
 * column is a field's alias, "fid" (the record's pk), or in an entry table "fentryid" and "fseq".
 */
final class SqlStatement {
    /**
     * Characters no token here matches, such as > or <, stop the reading, and the constructor then
     * throws; a database would accept such comparisons.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_]*|<>|!=|[=?,()*])");
    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    SqlStatement(String sql, Object[] params) {
        this.params = params;
        Matcher m = TOKEN.matcher(sql);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!sql.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read the SQL at: " + sql.substring(end));
        }
    }

    DataSet query(String algoKey) {
        // A select here lists plain column names of one table. A "*", a join, an alias or an
        // expression, all of which a database takes, makes the parse throw
        // IllegalArgumentException.
        expect("select");
        List<String> columns = new ArrayList<>();
        do {
            columns.add(next());
        } while (accept(","));
        expect("from");
        Table table = table(next());
        List<Object[]> where = where(table);
        String[] names = columns.toArray(new String[0]);
        DataType[] types = new DataType[names.length];
        Column[] cols = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            cols[i] = table.column(names[i]);
            types[i] = cols[i].dataType();
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(names, types));
        for (DynamicObject[] row : table.rows()) {
            if (matches(row, where)) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    values[i] = cols[i].get(row);
                }
                builder.append(values);
            }
        }
        return builder.build();
    }

    int update() {
        expect("update");
        Table table = table(next());
        expect("set");
        List<Object[]> sets = new ArrayList<>();
        do {
            Column col = table.column(next());
            expect("=");
            sets.add(new Object[] {col, value()});
        } while (accept(","));
        List<Object[]> where = where(table);
        int count = 0;
        for (DynamicObject[] row : table.rows()) {
            if (matches(row, where)) {
                for (Object[] set : sets) {
                    ((Column) set[0]).set(row, set[1]);
                }
                // A matched row is written by handing its whole parent record to the store's save,
                // even when the table is an entry's. A database changes only the row of the named
                // table.
                Store.get().save(row[0]);
                count++;
            }
        }
        return count;
    }

    /** The predicates: {column, "=" or "in", value or list of values}. */
    private List<Object[]> where(Table table) {
        List<Object[]> preds = new ArrayList<>();
        if (accept("where")) {
            do {
                Column col = table.column(next());
                if (accept("in")) {
                    expect("(");
                    List<Object> values = new ArrayList<>();
                    while (!accept(")")) {
                        values.add(value());
                        accept(",");
                    }
                    preds.add(new Object[] {col, "in", values});
                } else {
                    // Only "=" and "in" predicates are read. A "<>" or "!=" token fails this
                    // expect and throws, where a database would compare.
                    expect("=");
                    preds.add(new Object[] {col, "=", value()});
                }
            } while (accept("and"));
        }
        // Clauses after the condition throw here, such as order by or group by, which a database
        // accepts.
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected SQL after the statement: " + tokens.get(pos));
        }
        return preds;
    }

    private static boolean matches(DynamicObject[] row, List<Object[]> preds) {
        for (Object[] p : preds) {
            Object actual = ((Column) p[0]).get(row);
            boolean ok = false;
            if ("in".equals(p[1])) {
                for (Object v : (List<?>) p[2]) {
                    ok = ok || same(actual, v);
                }
            } else {
                ok = same(actual, p[2]);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        try {
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return a.toString().equals(b.toString());
    }

    private Object value() {
        String t = next();
        if ("?".equals(t)) {
            if (param >= params.length) {
                throw new IllegalArgumentException("more ? than parameters in the SQL");
            }
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(t);
        }
        throw new IllegalArgumentException("not a SQL value: " + t);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("the SQL ends too early");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " in the SQL at " + (pos < tokens.size() ? tokens.get(pos) : "its end"));
        }
    }

    /** The entity, or the entry of an entity, whose table has that name. */
    private static Table table(String name) {
        for (String number : Metadata.formNumbers()) {
            MainEntityType type = Metadata.entityType(number);
            if (name.equalsIgnoreCase(type.getAlias())) {
                return new Table(number, null, type);
            }
        }
        for (String number : Metadata.formNumbers()) {
            for (IDataEntityProperty p : Metadata.entityType(number).getProperties()) {
                if (p instanceof EntryProp && name.equalsIgnoreCase(((EntryProp) p).getItemType().getAlias())) {
                    return new Table(number, p.getName(), ((EntryProp) p).getItemType());
                }
            }
        }
        throw new IllegalArgumentException("no entity in the metadata has the table " + name);
    }

    private static final class Table {
        private final String entity;
        private final String entry;
        private final DynamicObjectType type;

        Table(String entity, String entry, DynamicObjectType type) {
            this.entity = entity;
            this.entry = entry;
            this.type = type;
        }

        /** Each row as {record, entry row}; the entry row is the record itself in an entity's table. */
        List<DynamicObject[]> rows() {
            List<DynamicObject[]> rows = new ArrayList<>();
            for (DynamicObject record : Store.get().find(entity)) {
                if (entry == null) {
                    rows.add(new DynamicObject[] {record, record});
                } else {
                    for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                        rows.add(new DynamicObject[] {record, row});
                    }
                }
            }
            return rows;
        }

        Column column(String name) {
            if ("fid".equalsIgnoreCase(name)) {
                return new Column(entry == null ? 1 : 0, "id", DataType.LongType);
            }
            if (entry != null && "fentryid".equalsIgnoreCase(name)) {
                return new Column(1, "id", DataType.LongType);
            }
            if (entry != null && "fseq".equalsIgnoreCase(name)) {
                return new Column(1, "seq", DataType.IntegerType);
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && p instanceof DynamicProperty && name.equalsIgnoreCase(((DynamicProperty) p).getAlias())) {
                    return new Column(1, p.getName(), dataType(p));
                }
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp && name.equalsIgnoreCase(((BasedataProp) p).getAlias() + "id")) {
                    return new Column(1, p.getName(), DataType.LongType);
                }
            }
            throw new IllegalArgumentException("the table of " + entity + (entry == null ? "" : "." + entry) + " has no column " + name);
        }

        private static DataType dataType(IDataEntityProperty p) {
            return p instanceof BasedataProp ? DataType.LongType : Query.dataType(p.getPropertyType());
        }
    }

    /** A column: a property of the record (index 0) or of the row (index 1). */
    private static final class Column {
        private final int index;
        private final String property;
        private final DataType type;

        Column(int index, String property, DataType type) {
            this.index = index;
            this.property = property;
            this.type = type;
        }

        DataType dataType() {
            return type;
        }

        Object get(DynamicObject[] row) {
            DynamicObject obj = row[index];
            boolean basedata = obj.getDynamicObjectType().getProperty(property) instanceof BasedataProp;
            return obj.get(basedata ? property + "_id" : property);
        }

        void set(DynamicObject[] row, Object value) {
            // Setting the pk column always throws here, while a database lets an update change it.
            if ("id".equals(property)) {
                throw new IllegalArgumentException("an update may not change a pk");
            }
            DynamicObject obj = row[index];
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(property);
            if (value != null && p != null && !(p instanceof BasedataProp) && !p.getPropertyType().isInstance(value)) {
                value = convert(p.getPropertyType(), value);
            }
            obj.set(property, value);
        }

        private static Object convert(Class<?> c, Object value) {
            if (c == String.class) {
                return value.toString();
            }
            if (c == Boolean.class) {
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            }
            if (c != Long.class && c != Integer.class && c != BigDecimal.class) {
                return value;
            }
            BigDecimal d = new BigDecimal(value.toString().trim());
            return c == Long.class ? (Object) d.longValue() : c == Integer.class ? (Object) d.intValue() : d;
        }
    }
}
