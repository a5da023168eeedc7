/*
 * Rewrites the time filters built by the base decorator so that the lower bound is tested on
 * estideparttime. The first filter on estiapproachtime is switched to estideparttime when its
 * comparison is >=, and every nested filter using >= is switched the same way.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractTaskFilterDecorator;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 甘特打开时间属性的Filter规则
 *
 */
public class ResourceTaskFilterDecorator extends AbstractTaskFilterDecorator {
    @Override
    public void decorator(List<QFilter> qFilters) {
        super.decorator(qFilters);
        for (QFilter qFilter : qFilters) {
            String property = qFilter.getProperty();
            if (!StringUtils.equals(property, "estiapproachtime")) {
                continue;
            }
            String parentCp = qFilter.getCP();
            if (StringUtils.equals(parentCp, ">=")) {
                qFilter.__setProperty("estideparttime");
            }

            // Nested filters are checked only by comparison, not by property, so any nested >=
            // condition is moved to estideparttime.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                String cp = nestFilter.getCP();
                if (StringUtils.equals(cp, ">=")) {
                    nestFilter.__setProperty("estideparttime");
                }
            }

            // Only the first estiapproachtime filter is rewritten; any later ones are left as they
            // are.
            break;
        }
    }

}
