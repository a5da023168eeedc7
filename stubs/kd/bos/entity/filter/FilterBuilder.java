// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition into its text ("caption cp values", rows joined by and / or with their
 * brackets) and into a QFilter. A row's compare type is a QFilter operator (= when none); rows join
 * left to right, brackets group.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreUnknownFields) {
        this.type = type;
        this.condition = condition;
    }

    /** The user service only names users in the text; the stand-in shows their ids. */
    public void setUserService(Object userService) {
    }

    public void buildFilter(boolean ignored) {
        StringBuilder text = new StringBuilder();
        Deque<Object[]> groups = new ArrayDeque<>();
        QFilter current = null;
        String op = null;
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String left = row.getLeftBracket() == null ? "" : row.getLeftBracket();
            String right = row.getRightBracket() == null ? "" : row.getRightBracket();
            for (int k = 0; k < left.length(); k++) {
                groups.push(new Object[] {current, op});
                current = null;
                op = null;
            }
            current = combine(current, op, rowFilter(row));
            for (int k = 0; k < right.length() && !groups.isEmpty(); k++) {
                Object[] outer = groups.pop();
                current = combine((QFilter) outer[0], (String) outer[1], current);
            }
            op = "1".equals(row.getLogic()) ? "or" : "and";
            text.append(left).append(caption(row.getFieldName())).append(' ').append(cp(row)).append(' ')
                    .append(valueText(row)).append(right);
            if (i < rows.size() - 1) {
                text.append(' ').append(op).append(' ');
            }
        }
        while (!groups.isEmpty()) {
            Object[] outer = groups.pop();
            current = combine((QFilter) outer[0], (String) outer[1], current);
        }
        filterString = text.toString();
        qFilter = current;
    }

    public String getFilterString() {
        return filterString;
    }

    /** The condition as one QFilter (null when it has no rows). */
    public QFilter getQFilter() {
        return qFilter;
    }

    private static QFilter combine(QFilter acc, String op, QFilter f) {
        if (acc == null) {
            return f;
        }
        return "or".equals(op) ? acc.or(f) : acc.and(f);
    }

    private static String cp(SimpleFilterRow row) {
        return row.getCompareType() == null || row.getCompareType().trim().isEmpty() ? "=" : row.getCompareType().trim().toLowerCase();
    }

    private static QFilter rowFilter(SimpleFilterRow row) {
        String cp = cp(row);
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
        }
        if (cp.startsWith("is ")) {
            return new QFilter(row.getFieldName(), cp);
        }
        if (cp.endsWith("in")) {
            return new QFilter(row.getFieldName(), cp, values);
        }
        return new QFilter(row.getFieldName(), cp, values.isEmpty() ? null : values.get(0));
    }

    private String caption(String fieldName) {
        IDataEntityProperty p = type == null || fieldName == null ? null : type.getProperty(fieldName);
        if (p != null && p.getDisplayName() != null && p.getDisplayName().getLocaleValue() != null) {
            return p.getDisplayName().getLocaleValue();
        }
        return fieldName;
    }

    private static String valueText(SimpleFilterRow row) {
        List<String> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                values.add(String.valueOf(v.getValue()));
            }
        }
        return String.join(",", values);
    }
}
