// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** SQL text put together piece by piece, with its parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(' ').append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "column in (?, ?, ...)" with one parameter per value. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        StringBuilder marks = new StringBuilder();
        for (Object v : values) {
            marks.append(marks.length() == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(' ').append(column).append(" in (").append(marks).append(')');
        return this;
    }

    String getSql() {
        return sql.toString().trim();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
