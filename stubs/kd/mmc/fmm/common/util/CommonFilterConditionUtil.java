// Stand-in for another app's utility: written from the calls the project makes; not its code.
package kd.mmc.fmm.common.util;

import kd.bos.orm.query.QFilter;

/** Shared filter conditions. */
public final class CommonFilterConditionUtil {
    private CommonFilterConditionUtil() {
    }

    /** The resource plans that are in use: the current version (0), not published, as the project's own lookups take them. */
    public static QFilter getResourcePlanFilterConditon() {
        return new QFilter("version", "=", 0L).and(new QFilter("pulishstatus", "=", "0"));
    }
}
