/*
 * Field keys of the resource plan form, grouped as lists so that related fields can be handled in
 * a loop. The three header lists follow the same order: estimated, actual, then planned work. The
 * two entry lists each hold one key of the sectioned occupation entry. Every list is unmodifiable,
 * so add or remove throws UnsupportedOperationException.
 */
package kd.pmc.pmpd.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 资源计划（pmpd_resourceplan）字段常量
 */
public final class ResourcePlanConst {

    /**
     * 表头时长字段：预计维修周期、实际维修周期、预计工作周期
     */
    public static final List<String> DURATION_KEYS = Collections.unmodifiableList(
            Arrays.asList("repaircycle", "realrepaircycle", "workrepaircycle"));

    /**
     * 表头开始时间字段：预计进场、实际进场、预计开工
     */
    public static final List<String> HEAD_STARTDATETIME_KEYS = Collections.unmodifiableList(
            Arrays.asList("estiapproachtime", "realapproachtime", "preapproachtime"));

    /**
     * 表头结束时间字段：预计离场、实际离场、预计完工
     */
    public static final List<String> HEAD_ENDDATETIME_KEYS = Collections.unmodifiableList(
            Arrays.asList("estideparttime", "realdeparttime", "predeparttime"));

    /**
     * 分段占用分录（entry_repair）开始时间字段
     */
    public static final List<String> ENTRY_STARTDATETIME_KEYS = Collections.singletonList("sectionstarttime");

    /**
     * 分段占用分录（entry_repair）结束时间字段
     */
    public static final List<String> ENTRY_ENDDATETIME_KEYS = Collections.singletonList("sectionendtime");

    /**
     * The class holds only constants and is never instantiated.
     */
    private ResourcePlanConst() {
    }
}
