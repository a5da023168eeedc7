// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters;
    private String orderBy;
    private final List<QFilter> customQFilters = new java.util.ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The field of the filter column this event is for (its source), or null for the list's own filter. */
    public String getFieldName() {
        return getSource() instanceof kd.bos.filter.FilterColumn ? ((kd.bos.filter.FilterColumn) getSource()).getFieldName() : null;
    }

    public QFilter getMainOrgQFilter() {
        return getSource() instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) getSource()).getMainOrgQFilter() : null;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
