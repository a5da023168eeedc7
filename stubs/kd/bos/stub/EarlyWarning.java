// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;

/**
 * A warn scheme over an entity: its data source is the first class in the entity's "earlyWarnPlugins"
 * metadata (the plain data source when none); the records of the store that its buildFilter selects are
 * the ones the scheme warns about.
 */
public final class EarlyWarning {
    private EarlyWarning() {
    }

    public static List<DynamicObject> run(String dataSource, FilterCondition condition) {
        List<String> plugins = Metadata.list(dataSource, "earlyWarnPlugins");
        DefaultEarlyWarnBillDataSource source;
        try {
            source = plugins.isEmpty() ? new DefaultEarlyWarnBillDataSource()
                    : (DefaultEarlyWarnBillDataSource) Class.forName(plugins.get(0)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create data source " + plugins.get(0), e);
        }
        List<QFilter> filters = source.buildFilter(dataSource, condition, new EarlyWarnContext());
        return Store.get().find(dataSource, filters.toArray(new QFilter[0]));
    }
}
