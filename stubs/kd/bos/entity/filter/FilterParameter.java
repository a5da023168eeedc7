// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a list is given: a list of QFilters, one more QFilter and an order by. */
public class FilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public FilterParameter() {
    }

    public FilterParameter(QFilter filter, String orderBy) {
        this.filter = filter;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
