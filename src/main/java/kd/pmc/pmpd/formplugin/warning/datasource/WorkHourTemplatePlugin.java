/*
 * Extends the default early-warning bill data source by appending one condition to the standard
 * filters, so that only records whose expirationdate is at or before the moment of the query are
 * included.
 */
package kd.pmc.pmpd.formplugin.warning.datasource;

import java.util.Date;
import java.util.List;

import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;

/**
 * 工时维护超期提醒数据源插件
 */
public class WorkHourTemplatePlugin extends DefaultEarlyWarnBillDataSource {
    @Override
    /** 使用标准类的 buildFilter 方法，获取标准过滤条件，自行增加自定义过滤条件 **/
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        // The list returned by the base class is changed in place and then returned.
        List<QFilter> qFilters = super.buildFilter(dataSource, filterCondition, earlyWarnContext);
        // 自定义过滤条件(失效日期 <= 当前日期)
        qFilters.add(new QFilter("expirationdate", "<=", new Date()));
        return qFilters;
    }
}
