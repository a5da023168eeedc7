// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Runs a select list ("a, b.c AS x, entry.f g") with filters, order by and top on the records of an
 * entity. Every row of an entry named in the select list gives a row of its own (an entry without rows
 * gives one row with nulls), and filters on that entry test the row.
 */
public final class Query {
    public final List<String> columns = new ArrayList<>();
    public final List<Class<?>> types = new ArrayList<>();
    public final List<Object[]> rows = new ArrayList<>();

    private Query() {
    }

    /**
     * Unlike the platform, which turns the select list and filters into a database query, this
     * reads every stored record of the entity and tests the filters in memory.
     */
    public static Query run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query();
        DynamicObjectType type = Metadata.entityType(entity);
        List<String> paths = new ArrayList<>();
        for (String item : splitTop(selectFields)) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            if ("*".equals(parts[0])) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        paths.add(p.getName());
                        q.columns.add(p.getName());
                    }
                }
                continue;
            }
            paths.add(parts[0]);
            q.columns.add(parts.length >= 3 ? parts[2] : parts.length == 2 ? parts[1] : parts[0]);
        }
        List<String> entries = new ArrayList<>();
        List<String> orders = orderBy == null || orderBy.trim().isEmpty() ? new ArrayList<>() : splitTop(orderBy);
        List<String> all = new ArrayList<>(paths);
        for (String o : orders) {
            all.add(o.trim().split("\\s+")[0]);
        }
        for (String path : all) {
            entryPrefixes(type, path, entries);
        }
        for (String path : paths) {
            q.types.add(javaType(type, path));
        }
        List<Object[]> keys = new ArrayList<>();
        for (DynamicObject obj : Store.get().find(entity)) {
            for (Map<String, DynamicObject> b : expand(obj, entries, 0, new HashMap<>())) {
                if (!QFilter.matchesAll(obj, b, filters)) {
                    continue;
                }
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(obj, paths.get(i), b);
                }
                Object[] key = new Object[orders.size()];
                for (int i = 0; i < key.length; i++) {
                    key[i] = value(obj, orders.get(i).trim().split("\\s+")[0], b);
                }
                q.rows.add(row);
                keys.add(key);
            }
        }
        if (!orders.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < q.rows.size(); i++) {
                idx.add(i);
            }
            idx.sort((x, y) -> {
                for (int i = 0; i < orders.size(); i++) {
                    int c = compare(keys.get(x)[i], keys.get(y)[i]);
                    if (c != 0) {
                        return orders.get(i).trim().toLowerCase().endsWith(" desc") ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            idx.forEach(i -> sorted.add(q.rows.get(i)));
            q.rows.clear();
            q.rows.addAll(sorted);
        }
        while (top > 0 && q.rows.size() > top) {
            q.rows.remove(q.rows.size() - 1);
        }
        return q;
    }

    /** The rows as flat objects whose properties are the column names. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType rowType = new DynamicObjectType("queryrow");
        for (int i = 0; i < columns.size(); i++) {
            rowType.registerProperty(new DynamicProperty(columns.get(i), types.get(i), null));
        }
        DynamicObjectCollection list = new DynamicObjectCollection(rowType, null);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                obj.set(columns.get(i), row[i]);
            }
            list.add(obj);
        }
        return list;
    }

    private static List<String> splitTop(String s) {
        List<String> list = new ArrayList<>();
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                list.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        if (sb.length() > 0) {
            list.add(sb.toString());
        }
        return list;
    }

    private static void entryPrefixes(DynamicObjectType type, String path, List<String> out) {
        String prefix = "";
        DynamicObjectType current = type;
        for (String part : path.split("\\.")) {
            IDataEntityProperty p = current == null ? null : current.getProperties().get(part);
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            if (p instanceof EntryProp) {
                if (!out.contains(prefix)) {
                    out.add(prefix);
                }
                current = ((EntryProp) p).getItemType();
            } else if (p instanceof BasedataProp) {
                current = Metadata.form(((BasedataProp) p).getBaseEntityId()) == null ? null
                        : Metadata.entityType(((BasedataProp) p).getBaseEntityId());
                prefix = prefix + "#";
            } else {
                return;
            }
        }
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> entries, int index,
            Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (index == entries.size()) {
            result.add(new LinkedHashMap<>(bound));
            return result;
        }
        String entry = entries.get(index);
        if (entry.contains("#")) {
            return expand(obj, entries, index + 1, bound);
        }
        int dot = entry.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? obj : bound.get(entry.substring(0, dot));
        List<DynamicObject> rows = owner == null ? new ArrayList<>()
                : owner.getDynamicObjectCollection(entry.substring(dot + 1));
        if (rows.isEmpty()) {
            rows = new ArrayList<>();
            rows.add(null);
        }
        for (DynamicObject row : rows) {
            bound.put(entry, row);
            result.addAll(expand(obj, entries, index + 1, bound));
        }
        bound.remove(entry);
        return result;
    }

    /** The value of a dotted path; a basedata at its end gives its pk, as the platform's queries do. */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        Object current = obj;
        String prefix = "";
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) current;
            String part = parts[i];
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(part);
            if (p instanceof BasedataProp && (i == parts.length - 1 || (i == parts.length - 2 && "id".equals(parts[i + 1])))) {
                Object pk = o.get(part + "_id");
                return Long.valueOf(0L).equals(pk) ? Long.valueOf(0L) : pk;
            }
            if (p instanceof EntryProp) {
                current = bound.containsKey(prefix) ? bound.get(prefix) : first(o.getDynamicObjectCollection(part));
                continue;
            }
            current = o.get(part);
        }
        if (current instanceof LocaleString) {
            return ((LocaleString) current).getLocaleValue();
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private static DynamicObject first(DynamicObjectCollection rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The DataSet type of values of a Java type: Long, Integer, BigDecimal, Boolean, Date, else String. */
    public static DataType dataType(Class<?> c) {
        if (c == Long.class || c == long.class) {
            return DataType.LongType;
        }
        if (c == Integer.class || c == int.class) {
            return DataType.IntegerType;
        }
        if (c == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (c == Boolean.class || c == boolean.class) {
            return DataType.BooleanType;
        }
        return Date.class.isAssignableFrom(c) ? DataType.DateType : DataType.StringType;
    }

    private static Class<?> javaType(DynamicObjectType type, String path) {
        DynamicObjectType current = type;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            IDataEntityProperty p = current == null ? null : current.getProperties().get(parts[i]);
            if (p == null) {
                return "id".equals(parts[i]) ? Long.class : Object.class;
            }
            if (p instanceof BasedataProp) {
                if (i == parts.length - 1) {
                    return Long.class;
                }
                String base = ((BasedataProp) p).getBaseEntityId();
                current = Metadata.form(base) == null ? null : Metadata.entityType(base);
            } else if (p instanceof EntryProp) {
                current = ((EntryProp) p).getItemType();
            } else {
                return p.getPropertyType();
            }
        }
        return Object.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
