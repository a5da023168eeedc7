/*
 * Reads the estimate context for the start date, working period and stage template. For each
 * selected industry row, it turns the routine plus non-routine hours into per-day amounts in a
 * date-sorted map, then rewrites that row's daily sub-entries from the map. stageStartDay and
 * stageDays give each stage its day range, and spread produces the per-day amounts. summary then
 * rebuilds the bill-level per-date totals from all industries' daily rows, and the prefix chooses
 * which tab's fields are read and written.
 */
package kd.pmc.pmpd.business.workhour;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmc.pmpd.common.model.EstimateContext;

/**
 * 工时估算：按资源计划的开工时间和工作周期，把行业工时按阶段占比分到各阶段，再平均分到阶段内的每一天，
 * 生成每日工时分录和按日汇总分录
 * <p>
 * 估算工时页签字段无前缀，标准工时页签字段以“s_”开头
 */
public final class WorkHourEstimateHelper {

    /**
     * 每日工时保留的小数位
     */
    private static final int SCALE = 2;

    private WorkHourEstimateHelper() {
    }

    /**
     * 估算工时，估算上下文（EstimateContext）需已设置开工时间、工作周期与阶段工时模板
     *
     * @param estimate    true-估算工时页签，false-标准工时页签
     * @param bill        工时估算单（含分录）
     * @param industryIds 只重新估算这些行业，为空时估算全部行业
     */
    public static void estimateWorkHour(boolean estimate, DynamicObject bill, Set<Long> industryIds) {
        EstimateContext context = EstimateContext.get();
        String prefix = estimate ? "" : "s_";
        DynamicObject stageTemplate = context.getStageWorkHour();
        // The stage template's stage count takes precedence over the bill's own stage field.
        int stageCount = stageTemplate == null ? bill.getInt("stage") : stageTemplate.getInt("stage");
        // The period is cut to whole days, so 10.7 becomes 10.
        int days = context.getTrt() == null ? 0 : context.getTrt().intValue();
        // Without a start date, a positive period and a positive stage count, nothing is touched,
        // so existing daily and summary rows stay as they were.
        if (context.getStartTime() == null || days <= 0 || stageCount <= 0) {
            return;
        }
        // Truncating to midnight makes every generated date a whole day, so amounts from different
        // stages on the same day merge under one key.
        Date startDay = DateUtils.truncate(context.getStartTime(), Calendar.DATE);

        for (DynamicObject industryRow : bill.getDynamicObjectCollection(prefix + "entryentity")) {
            long industryId = industryRow.getLong(prefix + "industry_id");
            // A null or empty filter means all industries; industries left out keep their old
            // daily rows, and summary still totals those rows.
            if (industryIds != null && !industryIds.isEmpty() && !industryIds.contains(industryId)) {
                continue;
            }
            BigDecimal routine = industryRow.getBigDecimal(prefix + "routineworkhour");
            BigDecimal nonRoutine = industryRow.getBigDecimal(prefix + "nonroutineworkhour");
            Map<Date, BigDecimal> dailyHours = new TreeMap<>();
            DynamicObjectCollection stageRows = industryRow.getDynamicObjectCollection(prefix + "subentryentity_stage");
            if (stageRows.isEmpty()) {
                // 没有阶段占比时整个工作周期作为一个阶段
                spread(dailyHours, startDay, 0, days, routine.add(nonRoutine));
            }
            for (DynamicObject stageRow : stageRows) {
                // Stage hours are written on every stage row before the range check, so a stage
                // outside 1..stageCount still has its hours filled but spreads nothing.
                BigDecimal stageHours = setStageHours(prefix, industryRow, stageRow);
                int stage = stageRow.getInt(prefix + "stage_stage");
                if (stage < 1 || stage > stageCount) {
                    continue;
                }
                // Example: with 10 days and 3 stages, stage 2 starts at day 4 and lasts 3 days,
                // covering start+4 through start+6.
                spread(dailyHours, startDay, stageStartDay(stage, days, stageCount), stageDays(stage, days, stageCount), stageHours);
            }
            DynamicObjectCollection dailyRows = industryRow.getDynamicObjectCollection(prefix + "subentryentity_daily");
            // Daily rows are replaced, not appended; an industry whose amounts are all zero ends
            // with no daily rows because spread skips zero hours.
            dailyRows.clear();
            for (Map.Entry<Date, BigDecimal> entry : dailyHours.entrySet()) {
                DynamicObject dailyRow = dailyRows.addNew();
                dailyRow.set(prefix + "daily_industry", industryId);
                dailyRow.set(prefix + "daily_date", entry.getKey());
                dailyRow.set(prefix + "daily_workhour", entry.getValue());
            }
        }
        summary(bill, prefix);
    }

    /**
     * 阶段工时：行业的例行、非例行工时按阶段占比分摊，返回阶段总工时
     */
    static BigDecimal setStageHours(String prefix, DynamicObject industryRow, DynamicObject stageRow) {
        BigDecimal percentage = stageRow.getBigDecimal(prefix + "stage_percentage");
        // Hours are multiplied by the percentage value as stored, with no division by 100.
        BigDecimal stageRoutine = industryRow.getBigDecimal(prefix + "routineworkhour").multiply(percentage);
        BigDecimal stageNonRoutine = industryRow.getBigDecimal(prefix + "nonroutineworkhour").multiply(percentage);
        stageRow.set(prefix + "stage_routineworkhour", stageRoutine);
        stageRow.set(prefix + "stage_nonroutineworkhour", stageNonRoutine);
        stageRow.set(prefix + "stage_totalhours", stageRoutine.add(stageNonRoutine));
        return stageRoutine.add(stageNonRoutine);
    }

    /**
     * 按日汇总全部行业的每日工时
     */
    private static void summary(DynamicObject bill, String prefix) {
        Map<Date, BigDecimal> summary = new TreeMap<>();
        for (DynamicObject industryRow : bill.getDynamicObjectCollection(prefix + "entryentity")) {
            for (DynamicObject dailyRow : industryRow.getDynamicObjectCollection(prefix + "subentryentity_daily")) {
                // Rows with the same date across industries are added together, and the TreeMap
                // yields ascending dates.
                summary.merge(dailyRow.getDate(prefix + "daily_date"), dailyRow.getBigDecimal(prefix + "daily_workhour"), BigDecimal::add);
            }
        }
        DynamicObjectCollection summaryRows = bill.getDynamicObjectCollection(prefix + "entryentity_summary");
        summaryRows.clear();
        for (Map.Entry<Date, BigDecimal> entry : summary.entrySet()) {
            DynamicObject summaryRow = summaryRows.addNew();
            summaryRow.set(prefix + "summary_date", entry.getKey());
            summaryRow.set(prefix + "summary_workhour", entry.getValue());
        }
    }

    /**
     * 工时平均分到从第 fromDay 天起的 dayCount 天，每天保留两位小数，尾差记到最后一天
     * 例：10 工时分 3 天为 3.33、3.33、3.34
     */
    private static void spread(Map<Date, BigDecimal> dailyHours, Date startDay, int fromDay, int dayCount, BigDecimal hours) {
        // Zero days or zero hours add nothing, which also avoids dividing by zero.
        if (dayCount <= 0 || hours.signum() == 0) {
            return;
        }
        BigDecimal perDay = hours.divide(BigDecimal.valueOf(dayCount), SCALE, EstimateContext.getRoundingMode());
        // The last day takes the remainder, so the days always sum exactly to hours, whatever
        // rounding mode the context supplies.
        BigDecimal lastDay = hours.subtract(perDay.multiply(BigDecimal.valueOf(dayCount - 1L)));
        for (int i = 0; i < dayCount; i++) {
            dailyHours.merge(addDays(startDay, fromDay + i), i == dayCount - 1 ? lastDay : perDay, BigDecimal::add);
        }
    }

    /**
     * 阶段天数：工作周期平均分到各阶段，余下的天数从第一阶段起每阶段多一天
     * 例：10 天分 3 个阶段为 4、3、3
     */
    static int stageDays(int stage, int days, int stageCount) {
        // Stage numbers are 1-based, and stageCount must be positive, which estimateWorkHour
        // checks before any call.
        return days / stageCount + (stage <= days % stageCount ? 1 : 0);
    }

    /**
     * 阶段从工作周期的第几天开始（从 0 计）
     */
    static int stageStartDay(int stage, int days, int stageCount) {
        // Sums the lengths of all earlier stages: with 10 days and 3 stages, stage 3 starts on day
        // 4 + 3 = 7.
        int start = 0;
        for (int i = 1; i < stage; i++) {
            start += stageDays(i, days, stageCount);
        }
        return start;
    }

    private static Date addDays(Date day, int amount) {
        // Adds calendar days through Calendar in the default time zone, so month and year ends
        // roll over.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.add(Calendar.DAY_OF_MONTH, amount);
        return calendar.getTime();
    }
}
