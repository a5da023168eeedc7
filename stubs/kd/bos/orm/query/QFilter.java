// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A condition on a property path (dotted into basedata and entries) with its nested and/or conditions,
 * evaluated from left to right. A path that passes through an entry matches when any row matches.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (deep) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + (value == null ? "" : " " + format(value)));
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    private static String format(Object v) {
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        return String.valueOf(v);
    }

    /** True when every filter (nulls skipped) selects the object. */
    public static boolean matchesAll(DynamicObject obj, QFilter... filters) {
        return matchesAll(obj, java.util.Collections.emptyMap(), filters);
    }

    /** As matchesAll, where an entry named in bindings (by its path) stands for the one row bound to it. */
    public static boolean matchesAll(DynamicObject obj, java.util.Map<String, DynamicObject> bindings, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj, bindings)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject obj, java.util.Map<String, DynamicObject> bindings) {
        boolean result = matchesSelf(obj, bindings);
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().matches(obj, bindings);
            result = "and".equals(nest.getOp()) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject obj, java.util.Map<String, DynamicObject> bindings) {
        if (property.matches("-?\\d+")) {
            return test(property);
        }
        List<Object> values = new ArrayList<>();
        collect(obj, property.split("\\."), 0, values, "", bindings);
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object v : values) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> out, String prefix,
            java.util.Map<String, DynamicObject> bindings) {
        if (index == path.length && current instanceof DynamicObjectCollection) {
            // an entry named alone stands for the ids of its rows (of the row bound to it)
            if (bindings.containsKey(prefix)) {
                out.add(bindings.get(prefix).getPkValue());
                return;
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                out.add(row.getPkValue());
            }
            return;
        }
        if (index == path.length) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            if (bindings.containsKey(prefix)) {
                collect(bindings.get(prefix), path, index, out, prefix, bindings);
                return;
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, out, prefix, bindings);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        String name = path[index];
        boolean basedata = obj.getDynamicObjectType().getProperty(name) instanceof kd.bos.entity.property.BasedataProp;
        if (basedata && (index == path.length - 1 || (index == path.length - 2 && "id".equals(path[index + 1])))) {
            Object pk = obj.get(name + "_id");
            out.add(Long.valueOf(0L).equals(pk) ? null : pk);
            return;
        }
        collect(obj.get(name), path, index + 1, out, prefix.isEmpty() ? name : prefix + "." + name, bindings);
    }

    private boolean test(Object actual) {
        if ((actual == null || value == null) && cp.matches("[<>]=?")) {
            // as in SQL, nothing is greater or less than null
            return false;
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            // A null value passes != and <> here, and also not in and not like below, while SQL
            // leaves out a row whose column is null, because comparing null gives unknown rather
            // than true.
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return actual != null && like(text(actual), String.valueOf(value));
            case "not like":
                return actual == null || !like(text(actual), String.valueOf(value));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object v : asList(value)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) v));
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            list.addAll(Arrays.asList(((String) v).split(",")));
        } else {
            list.add(v);
        }
        return list;
    }

    private static String text(Object v) {
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    private static boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        v = plain(v);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        if ("true".equals(v)) {
            return BigDecimal.ONE;
        }
        if ("false".equals(v)) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == null && b == null;
        }
        // Values that read as numbers compare by value in this stub, so the strings "1.0" and "1"
        // count as the same, whereas SQL comparing two text values keeps them apart.
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return text(plain(a)).equals(text(plain(b)));
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // For the same reason, "9" sorts below "10" here, while SQL orders text character by
        // character and puts "9" after "10".
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return text(plain(a)).compareTo(text(plain(b)));
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
