/*
 * Helpers for a Nose To Tail bill whose entry rows each point to a resource plan. sortEntity
 * orders the rows by the plans' entry times and fills the gap days between neighbours through
 * getDiffDay. The two update methods write the bill id back onto an approach record, or onto every
 * resource plan of one plan number and version.
 */
package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Nose To Tail（pmpd_nosetotail）工具
 */
public final class NoseToTailUtil {

    private static final String NOSE_TO_TAIL = "pmpd_nosetotail";

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private NoseToTailUtil() {
    }

    /**
     * 今天的结束时间 23:59:59.999
     */
    public static Date getTodayEnd() {
        // Uses the JVM default time zone and today's date; only the clock fields are moved.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 两个时间相差的天数，按日期计算（不计时分秒），结束早于开始时为负数
     *
     * @param start 开始时间
     * @param end   结束时间
     * @return 天数，任一时间为空时为0
     */
    public static int getDiffDay(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        // Adding half a day before flooring absorbs a 23- or 25-hour day around a daylight-saving
        // change: a 23-hour gap is 1.45 days, floored to 1. Example: day 1 at 15:00 to day 3 at
        // 09:00 truncates to a 2-day gap and returns 2. One day backwards becomes -43,200,000 ms
        // after the shift, floored to -1.
        long days = Math.floorDiv(DateUtils.truncate(end, Calendar.DATE).getTime() - DateUtils.truncate(start, Calendar.DATE).getTime() + TimeUnit.HOURS.toMillis(12), TimeUnit.DAYS.toMillis(1));
        return (int) days;
    }

    /**
     * 按id加载Nose To Tail
     */
    public static DynamicObject getNoseToTailById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, NOSE_TO_TAIL);
    }

    /**
     * 分录按资源计划的预计进场时间排序（无时间的排最后），重排序号，并按资源计划的时间重算间隔天数
     *
     * @param entryEntity Nose To Tail 分录
     */
    public static void sortEntity(DynamicObjectCollection entryEntity) {
        List<DynamicObject> rows = new ArrayList<>(entryEntity);
        // Rows without a plan or entry time get the latest possible date, so they sort last;
        // List.sort is stable, so equal times keep their previous order.
        rows.sort(Comparator.comparing(row -> {
            Date start = planDate(row, "estiapproachtime");
            return start == null ? new Date(Long.MAX_VALUE) : start;
        }));
        // Refilling the collection is what reorders the entry, since sorting the copy alone leaves
        // it unchanged.
        entryEntity.clear();
        entryEntity.addAll(rows);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            row.set("seq", i + 1);
            int nextDays = 0;
            if (i < rows.size() - 1) {
                Date preEnd = planDate(row, "estideparttime");
                Date nextStart = planDate(rows.get(i + 1), "estiapproachtime");
                if (preEnd != null && nextStart != null) {
                    nextDays = getDiffDay(preEnd, nextStart);
                }
            }
            row.set("nextintervalday", nextDays);
            // Reads the previous row's nextintervalday, written one iteration earlier, so both
            // columns agree. The first row's previous gap is 0, and so is the last row's next gap.
            row.set("preintervalday", i == 0 ? 0 : rows.get(i - 1).getInt("nextintervalday"));
        }
    }

    /**
     * 进场记录关联到 Nose To Tail
     *
     * @param approachId  进场记录id
     * @param noseToTailId Nose To Tail id
     */
    public static void updateApprochNoseId(long approachId, long noseToTailId) {
        // Id 0 and a missing record are both ignored without error.
        if (approachId == 0L) {
            return;
        }
        // The entity of the approach record is taken from the base data type of the
        // entryentity.approach field.
        BasedataProp prop = EntityMetadataCache.getDataEntityType(NOSE_TO_TAIL).getProperty("entryentity.approach");
        DynamicObject approach = BusinessDataServiceHelper.loadSingle(approachId, prop.getBaseEntityId());
        if (approach == null) {
            return;
        }
        approach.set("nosetotail", noseToTailId);
        SaveServiceHelper.save(new DynamicObject[]{approach});
    }

    /**
     * 资源计划（同一计划编号的指定版本）关联到 Nose To Tail
     *
     * @param resourcePlanId 资源计划id
     * @param noseToTailId   Nose To Tail id
     * @param version        资源计划版本，0为当前版本
     */
    public static void updatePlanNoseId(long resourcePlanId, long noseToTailId, int version) {
        if (resourcePlanId == 0L) {
            return;
        }
        DynamicObject resourcePlan = BusinessDataServiceHelper.loadSingle(resourcePlanId, RESOURCE_PLAN);
        if (resourcePlan == null) {
            return;
        }
        // Matches on the plan number, so every plan with that number and the given version is
        // updated, not only resourcePlanId itself. Only the nosetotail field is loaded and saved.
        QFilter[] filters = {
                new QFilter("billno", QCP.equals, resourcePlan.getString("billno")),
                new QFilter("version", QCP.equals, version)
        };
        DynamicObject[] plans = BusinessDataServiceHelper.load(RESOURCE_PLAN, "nosetotail", filters);
        for (DynamicObject plan : plans) {
            plan.set("nosetotail", noseToTailId);
        }
        if (plans.length > 0) {
            SaveServiceHelper.save(plans);
        }
    }

    private static Date planDate(DynamicObject row, String field) {
        DynamicObject plan = row.getDynamicObject("resourceplan");
        return plan == null ? null : plan.getDate(field);
    }
}
