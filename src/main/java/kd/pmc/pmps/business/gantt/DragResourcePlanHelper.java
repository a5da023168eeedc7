/*
 * Handles dropping a resource-plan bar on the Gantt chart through a sequence of static steps that
 * share one DragResourcePlanModel. getDragModel reads the drop event and loads the plan and the
 * dragged section. The judge and verify methods reject invalid drops with KDBizException.
 * updateTime shifts every plan time by the bar's offset and reassigns the work center, and
 * updateMileStone reuses the offset it stored. updateWorkHour recomputes durations from the moved
 * times, and the save methods persist the plan and re-sort the Nose To Tail bills that reference
 * it. Every later step reads model fields that getDragModel fills in.
 */
package kd.pmc.pmps.business.gantt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.DragResourcePlanModel;
import kd.pmc.pmpd.common.util.NoseToTailUtil;

/**
 * 甘特图拖拽资源计划的任务条（分段占用分录 entry_repair 的一行）：
 * 整张资源计划（表头预计进离场、预计开完工时间，各分段占用时间，里程碑时间）随任务条平移，任务条的长度按放下时的位置；
 * 放到工作中心行时该分段改挂该工作中心，放入待排时清空工作中心；主维修段的工作中心同步到表头。
 * 拖拽事件的数据：item（拖拽后的任务条）、targetGanttType（pageData 已排 / todo 待排）、targetGroupId（放下的行id）。
 */
public final class DragResourcePlanHelper {

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private static final String NOSE_TO_TAIL = "pmpd_nosetotail";

    private static final String ENTRY_REPAIR = "entry_repair";

    private static final String SECTION_START = "sectionstarttime";

    private static final String SECTION_END = "sectionendtime";

    private static final String ITEM = "item";

    private static final String TARGETGANTTTYPE = "targetGanttType";

    private static final String TARGETGROUPID = "targetGroupId";

    private static final String TODO = "todo";

    /**
     * 随任务条平移的表头时间：预计进场、预计离场、预计开工、预计完工
     */
    private static final List<String> HEAD_TIME_KEYS = Arrays.asList("estiapproachtime", "estideparttime",
            "preapproachtime", "predeparttime");

    /**
     * Decimal places for the header repair cycle and its conversion into day units.
     */
    private static final int DEFAULT_SCALE = 10;

    private static final String RESOURCE = "mmc-pmps-business";

    private DragResourcePlanHelper() {
    }

    /**
     * 读取拖拽事件，加载任务条所属的资源计划及分段
     */
    @SuppressWarnings("unchecked")
    public static void getDragModel(GanttCommandContext ctx, DragResourcePlanModel model) {
        // The filter argument carries the drop event as JSON. The item entry is re-serialized so
        // GanttUtils can parse it into a task model holding the bar's new start, end and ids.
        Map<String, Object> event = SerializationUtils.fromJsonString(ctx.getFilterArg().getFilterDataJson(), Map.class);
        GanttTaskModel task = GanttUtils.getGanttTaskModel(SerializationUtils.toJsonString(event.get(ITEM)));
        model.setTaskModel(task);
        model.setTargetGanttType(ObjectConverterWrapper.getString(event.get(TARGETGANTTTYPE)));
        model.setTargetGroupId(ObjectConverterWrapper.getString(event.get(TARGETGROUPID)));
        // The bar's bill id is the resource plan's primary key. A missing plan finds no section
        // and ends in the exception below, so the plan is not null past that check.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(task.getBillId(), RESOURCE_PLAN);
        long entryId = ObjectConverterWrapper.getLong(task.getTaskEntryId());
        if (plan != null) {
            // Matching by id makes the model's section the same row object inside the loaded plan,
            // so later edits to the section change the plan that gets saved.
            for (DynamicObject row : plan.getDynamicObjectCollection(ENTRY_REPAIR)) {
                if (row.getLong("id") == entryId) {
                    model.setSection(row);
                }
            }
        }
        if (model.getSection() == null) {
            throw new KDBizException(ResManager.loadKDString("该分录数据不存在。", "DragResourcePlanHelper_0", RESOURCE));
        }
        model.setResourcePlan(plan);
        model.getGanttLogModel().setBillNo(plan.getString("billno"));
    }

    /**
     * 甘特上不可拖拽的任务条，以及已进场、已离场、已取消的资源计划不能拖拽
     */
    @SuppressWarnings("unchecked")
    public static void judgeCanDrag(GanttCommandContext ctx, DragResourcePlanModel model) {
        GanttTaskModel task = model.getTaskModel();
        String listKey = TODO.equals(task.getGanttType()) ? "todoTaskList" : "taskDataList";
        List<GanttTaskModel> shown = (List<GanttTaskModel>) GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getPageCache(),
                task.getDataModelType(), listKey);
        boolean draggable = true;
        // A bar counts as draggable unless its cached entry has draggable exactly FALSE. A null
        // flag, a missing cache or no matching entry all allow the drag.
        if (shown != null) {
            for (GanttTaskModel bar : shown) {
                if (StringUtils.equals(bar.getTaskEntryId(), task.getTaskEntryId())) {
                    draggable = !Boolean.FALSE.equals(bar.getDraggable());
                }
            }
        }
        // Even a draggable bar is refused once the plan's execute status is entrance, departure or
        // cancel.
        String executeStatus = model.getResourcePlan().getString("executestatus");
        if (!draggable || StringUtils.equals(ExecuteStatusEnum.ENTRANCE.getValue(), executeStatus)
                || StringUtils.equals(ExecuteStatusEnum.DEPARTURE.getValue(), executeStatus)
                || StringUtils.equals(ExecuteStatusEnum.CANCEL.getValue(), executeStatus)) {
            throw new KDBizException(String.format(ResManager.loadKDString("资源计划“%s”已进场、离场或取消，不能拖拽。",
                    "DragResourcePlanHelper_1", RESOURCE), model.getResourcePlan().getString("billno")));
        }
    }

    /**
     * 排入工作中心（改挂到另一工作中心）时，资源计划须已填写检修机型
     */
    public static void verifyFixModel(DragResourcePlanModel model) {
        if (!isToWorkCenter(model)) {
            return;
        }
        if (model.getResourcePlan().get("fixmodel") == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("资源计划“%s”未填写检修机型，不能排入工作中心。",
                    "DragResourcePlanHelper_2", RESOURCE), model.getResourcePlan().getString("billno")));
        }
    }

    /**
     * 排在甘特上的任务条不能放到今天之前
     */
    public static void verifyBeforeToday(DragResourcePlanModel model) {
        if (TODO.equals(model.getTargetGanttType())) {
            return;
        }
        long todayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (model.getTaskModel().getStartDate() < todayStart) {
            throw new KDBizException(ResManager.loadKDString("不能拖动到今天之前。", "DragResourcePlanHelper_3", RESOURCE));
        }
    }

    /**
     * 按任务条的新位置平移资源计划的时间，并改挂工作中心
     */
    public static void updateTime(DragResourcePlanModel model) {
        GanttTaskModel task = model.getTaskModel();
        DynamicObject plan = model.getResourcePlan();
        DynamicObject section = model.getSection();
        Date oldStart = section.getDate(SECTION_START);
        // The offset is the new bar start minus the section's stored start. Moving a section from
        // day 1 08:00 to day 3 08:00 gives 172,800,000 ms. With no stored start the offset is 0
        // and nothing shifts, though the section still takes the bar's times below.
        long moveTime = oldStart == null ? 0L : task.getStartDate() - oldStart.getTime();
        // Stored so that updateMileStone shifts milestones by the same offset, which requires
        // updateMileStone to run after this method.
        model.setMoveTime(moveTime);
        for (String key : HEAD_TIME_KEYS) {
            shift(plan, key, moveTime);
        }
        DynamicObjectCollection sections = plan.getDynamicObjectCollection(ENTRY_REPAIR);
        // Every section, the dragged one included, moves by the offset, so the gaps between
        // sections stay unchanged.
        for (DynamicObject row : sections) {
            shift(row, SECTION_START, moveTime);
            shift(row, SECTION_END, moveTime);
        }
        // The dragged section then takes the bar's exact times, so its length can change. A bar
        // whose end is not after its start leaves the section with only the shifted end.
        section.set(SECTION_START, new Date(task.getStartDate()));
        if (task.getEndDate() > task.getStartDate()) {
            section.set(SECTION_END, new Date(task.getEndDate()));
        }
        // 最后一段的结束即预计离场
        if (sections.indexOf(section) == sections.size() - 1) {
            // Both departure fields are overwritten after the shift so they end exactly where the
            // last section now ends, even if its length changed.
            plan.set("estideparttime", section.getDate(SECTION_END));
            plan.set("predeparttime", section.getDate(SECTION_END));
        }
        // Only a section flagged mianworkcenter carries its work center to the header workcenter
        // field.
        boolean main = section.getBoolean("mianworkcenter");
        if (TODO.equals(model.getTargetGanttType())) {
            section.set("sectionresource", null);
            section.set("profitworkcenter", false);
            if (main) {
                plan.set("workcenter", null);
            }
        } else if (isToWorkCenter(model)) {
            // The target row id is used as the work-center id and stored straight into
            // sectionresource.
            long workCenterId = ObjectConverterWrapper.getLong(model.getTargetGroupId());
            section.set("sectionresource", workCenterId);
            if (main) {
                plan.set("workcenter", workCenterId);
            }
        }
    }

    /**
     * 里程碑时间随资源计划平移
     */
    public static void updateMileStone(DragResourcePlanModel model) {
        // Uses the offset saved by updateTime. Milestones without a start time are left as they
        // are, and so are all milestones when the offset is zero.
        for (DynamicObject milestone : model.getResourcePlan().getDynamicObjectCollection("milestoneentry")) {
            shift(milestone, "mitstarttime", model.getMoveTime());
        }
    }

    /**
     * 按施工单位重算各分段的维修小时和表头的在场周期、开工周期
     */
    public static void updateWorkHour(DragResourcePlanModel model) {
        DynamicObject plan = model.getResourcePlan();
        DynamicObject unitObj = plan.getDynamicObject("constructionunit");
        // Without a construction unit, durations are measured in days.
        ConstructionUnitEnum unit = unitObj == null ? ConstructionUnitEnum.DAY : ConstructionUnitEnum.forValue(unitObj.getString("number"));
        // Section lengths are rounded half-up to the plan's unitlength decimal places, while the
        // header cycle uses DEFAULT_SCALE places.
        int scale = plan.getInt("unitlength");
        for (DynamicObject row : plan.getDynamicObjectCollection(ENTRY_REPAIR)) {
            row.set("timelength", duration(row.getDate(SECTION_START), row.getDate(SECTION_END), unit, scale, RoundingMode.HALF_UP));
        }
        BigDecimal repairCycle = duration(plan.getDate("estiapproachtime"), plan.getDate("estideparttime"), unit,
                DEFAULT_SCALE, RoundingMode.HALF_UP);
        plan.set("repaircycle", repairCycle);
        // Any fraction rounds up: a cycle of 2.1 becomes 3.
        plan.set("repaircycleroundup", repairCycle.setScale(0, RoundingMode.UP).intValue());
        // Multiplying by the unit's value and dividing by the day unit's value turns the span back
        // into day units, since (span / unit) × unit / day = span / day. In day units the cycle is
        // taken as is.
        plan.set("repaircycleday", unit == ConstructionUnitEnum.DAY ? repairCycle
                : repairCycle.multiply(unit.getValue()).divide(ConstructionUnitEnum.DAY.getValue(), DEFAULT_SCALE, RoundingMode.HALF_UP));
        // workrepaircycle is rounded up to a whole number. It is left untouched when either
        // planned time is empty, whereas the fields above become zero in that case.
        if (plan.getDate("preapproachtime") != null && plan.getDate("predeparttime") != null) {
            plan.set("workrepaircycle", duration(plan.getDate("preapproachtime"), plan.getDate("predeparttime"), unit, 0, RoundingMode.UP));
        }
    }

    /**
     * 保存资源计划
     */
    public static void saveDate(DragResourcePlanModel model) {
        SaveServiceHelper.save(new DynamicObject[]{model.getResourcePlan()});
    }

    /**
     * 包含该资源计划的 Nose To Tail 按新的时间重排并重算间隔天数
     */
    public static void saveNoseToTail(DragResourcePlanModel model) {
        // Finds every Nose To Tail bill with an entry referencing this plan. Each one is reloaded,
        // its entries are re-sorted by NoseToTailUtil, and it is saved on its own.
        QFilter filter = new QFilter("entryentity.resourceplan", "=", model.getResourcePlan().getPkValue());
        List<Object> noseIds = QueryServiceHelper.queryPrimaryKeys(NOSE_TO_TAIL, filter.toArray(), null, -1);
        for (Object noseId : noseIds) {
            DynamicObject nose = NoseToTailUtil.getNoseToTailById(ObjectConverterWrapper.getLong(noseId));
            NoseToTailUtil.sortEntity(nose.getDynamicObjectCollection("entryentity"));
            SaveServiceHelper.save(new DynamicObject[]{nose});
        }
    }

    /**
     * 放到工作中心行，且不是任务条原来的工作中心
     */
    private static boolean isToWorkCenter(DragResourcePlanModel model) {
        String target = model.getTargetGroupId();
        if (TODO.equals(model.getTargetGanttType()) || StringUtils.isBlank(target)) {
            return false;
        }
        // Compares ids with the section's current work center, so dropping a bar back on its own
        // row returns false.
        return ObjectConverterWrapper.getLong(target) != model.getSection().getLong("sectionresource_id");
    }

    private static void shift(DynamicObject obj, String key, long moveTime) {
        Date date = obj.getDate(key);
        // A zero offset skips the write, leaving the field untouched rather than setting the same
        // date again.
        if (date != null && moveTime != 0L) {
            obj.set(key, new Date(date.getTime() + moveTime));
        }
    }

    /**
     * 两个时间之间的时长（按施工单位），任一时间为空时为0
     */
    private static BigDecimal duration(Date start, Date end, ConstructionUnitEnum unit, int scale, RoundingMode mode) {
        // Divides the millisecond difference by the unit's value at the given scale and rounding.
        // A range whose end precedes its start gives a negative result.
        if (start == null || end == null) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(end.getTime() - start.getTime()).divide(unit.getValue(), scale, mode);
    }
}
