/*
 * Works out the start time of each milestone in a milestone template from an entry time and a
 * repair cycle. The results are keyed by milestone row id and kept in row order.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 里程碑模板（pmpd_milestonetpl）工具
 */
public final class MileStoneTplUtils {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private static final BigDecimal MILLIS_PER_DAY = BigDecimal.valueOf(86_400_000L);

    private MileStoneTplUtils() {
    }

    /**
     * 按进场时间和维修周期推算模板各里程碑的开始时间：
     * 有百分比的里程碑在维修周期的该百分比处开始，否则在进场后第“计划开始”天开始
     *
     * @param milestoneTpl   里程碑模板（含 treeentryentity 分录）
     * @param startTime      预计进场时间
     * @param repairCycleDay 维修周期（天）
     * @return 里程碑行id与推算的时间
     */
    public static Map<Long, TimeResult> calTplTime(DynamicObject milestoneTpl, Date startTime, BigDecimal repairCycleDay) {
        Map<Long, TimeResult> result = new LinkedHashMap<>(16);
        // A missing cycle counts as zero days, so percentage milestones then start at startTime
        // itself.
        BigDecimal cycle = repairCycleDay == null ? BigDecimal.ZERO : repairCycleDay;
        for (DynamicObject milestone : milestoneTpl.getDynamicObjectCollection("treeentryentity")) {
            BigDecimal percent = milestone.getBigDecimal("percent");
            // Example: a 30-day cycle with percent 50 gives 15 days. A percent of 0 falls back to
            // planbegin, so planbegin 2.5 gives 2.5 days, which is 216,000,000 ms after startTime.
            BigDecimal offsetDays = percent.compareTo(BigDecimal.ZERO) > 0
                    ? cycle.multiply(percent).divide(HUNDRED, 10, RoundingMode.HALF_UP)
                    : milestone.getBigDecimal("planbegin");
            long offsetMillis = offsetDays.multiply(MILLIS_PER_DAY).setScale(0, RoundingMode.HALF_UP).longValue();
            result.put(milestone.getLong("id"), new TimeResult(new Date(startTime.getTime() + offsetMillis)));
        }
        return result;
    }
}
