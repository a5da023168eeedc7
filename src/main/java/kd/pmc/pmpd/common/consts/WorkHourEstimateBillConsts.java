/*
 * Field keys of the work-hour estimate bill's estimate entry and of its stage subentry, kept as
 * unmodifiable lists. The stage list repeats the industry, work-hour and total keys with a stage_
 * prefix. It drops the two statistical-hour fields and adds stage and percentage.
 */
package kd.pmc.pmpd.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 工时估算单字段常量
 */
public final class WorkHourEstimateBillConsts {

    /**
     * 估算工时分录（entryentity）：一级行业、行业、例行统计工时、非例行统计工时、例行工时、非例行工时、总工时
     */
    public static final List<String> ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "industryone_id", "industry_id", "routinestatisticalhour", "nonroutinestatisticalhour",
            "routineworkhour", "nonroutineworkhour", "totalhours"));

    /**
     * 估算工时的阶段分录（subentryentity_stage）：阶段、一级行业、行业、占比、阶段例行工时、阶段非例行工时、阶段总工时
     */
    public static final List<String> STAGE_SUBENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "stage_stage", "stage_industryone_id", "stage_industry_id", "stage_percentage",
            "stage_routineworkhour", "stage_nonroutineworkhour", "stage_totalhours"));

    /**
     * The class holds only constants and is never instantiated.
     */
    private WorkHourEstimateBillConsts() {
    }
}
