// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.service.earlywarn.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;

/** The data source of a warn scheme over a bill entity: its filters are the scheme's condition on that entity. */
public class DefaultEarlyWarnBillDataSource {
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        List<QFilter> filters = new ArrayList<>();
        if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
            FilterBuilder builder = new FilterBuilder(Metadata.entityType(dataSource), filterCondition, false);
            builder.buildFilter(false);
            filters.add(builder.getQFilter());
        }
        return filters;
    }
}
