/*
 * Holds one milestone begin time; the passed Date object itself is kept, not copied.
 */
package kd.pmc.pmpd.common.util;

import java.util.Date;

/**
 * 里程碑推算出的时间
 */
public class TimeResult {

    private final Date beginDate;

    public TimeResult(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * 里程碑开始时间
     */
    public Date getBeginDate() {
        return beginDate;
    }
}
