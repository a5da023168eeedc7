/*
 * Holds fixed field keys and one transaction-type id for two work-hour templates, grouped in
 * nested holder classes that cannot be instantiated. The estimated template's industry row carries
 * routine and non-routine hours, both statistical and actual, plus a total. The stage template
 * keeps only a total per industry and splits it across sub-rows whose keys all carry a stage_
 * prefix. The lists are unmodifiable, so adding or removing keys throws
 * UnsupportedOperationException.
 */
package kd.pmc.pmpd.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 工时模板字段常量
 */
public final class WorkHourTemplateConsts {

    private WorkHourTemplateConsts() {
    }

    /**
     * 估算工时模板
     */
    public static final class EstimatedWorkHourTemplateConsts {

        /**
         * 行业工时分录（entryentity）：一级行业、行业、例行统计工时、非例行统计工时、例行工时、非例行工时、总工时
         */
        public static final List<String> ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
                "industryone_id", "industry_id", "routinestatisticalhour", "nonroutinestatisticalhour",
                "routineworkhour", "nonroutineworkhour", "totalhours"));

        /**
         * 工时计为非例行工时的工艺事务类型
         */
        public static final long NON_ROUTINE_TRANSACTION_TYPE = 1435381552417619968L;

        private EstimatedWorkHourTemplateConsts() {
        }
    }

    /**
     * 阶段工时模板
     */
    public static final class StageWorkHourTemplateConsts {

        /**
         * 行业工时分录（entryentity）：一级行业、行业、总工时
         */
        public static final List<String> ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
                "industryone_id", "industry_id", "totalhours"));

        /**
         * 阶段分录（subentryentity）：一级行业、行业、阶段、占比、阶段工时
         */
        public static final List<String> SUBENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
                "stage_industryone_id", "stage_industry_id", "stage_stage", "stage_percentage", "stage_totalhours"));

        private StageWorkHourTemplateConsts() {
        }
    }
}
