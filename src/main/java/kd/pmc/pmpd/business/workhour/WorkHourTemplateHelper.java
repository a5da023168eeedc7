/*
 * Handles what follows the audit of a work-hour template. afterAudit runs in the form: it compares
 * each template with its newest history copy and dispatches a background job carrying that
 * comparison and the ids of live estimate bills that reference the templates.
 * getTemplateId2EstimatedBillTable, regenerateEstimatedBill and generateReportFromTemplate share
 * the same estimated flag and template-to-bill table. The report reads the newest history copy per
 * bill, so it reflects regeneration only when regenerateEstimatedBill has run first. Regeneration
 * rebuilds a bill from its templates, re-runs WorkHourEstimateHelper through a temporary
 * EstimateContext and totals the header.
 */
package kd.pmc.pmpd.business.workhour;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.DynamicObjectCopyHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.bigtask.JobFormInfoBuilder;
import kd.pmc.pmpd.common.bigtask.JobInfoBuilder;
import kd.pmc.pmpd.common.consts.WorkHourEstimateBillConsts;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.EstimateContext;
import kd.pmc.pmpd.common.model.EstimatedBillChangeInfo;
import kd.pmc.pmpd.common.model.IndustryWorkHourModifiedData;
import kd.pmc.pmpd.common.model.StageTemplateModifiedData;

/**
 * 工时模板帮助类：模板生效后的变更任务、按变更后的模板重新生成工时估算单、模板变更报告，
 * 以及工时估算单取模板数据时的排序与估算上下文
 * <p>
 * 模板变更时旧内容存为历史版本（sourcebillid 为源模板id）；工时估算单重新生成时原单据同样复制一份历史
 * （sourcebillid 为原单据id），变更报告中的“变更前估算单”即这份历史，“变更后估算单”为原单据
 */
public final class WorkHourTemplateHelper {

    /**
     * 估算工时模板
     */
    public static final String ESTIMATE_TEMPLATE = "pmpd_estimate_workhour";

    /**
     * 阶段工时模板
     */
    public static final String STAGE_TEMPLATE = "pmpd_stage_workhour";

    private static final String ESTIMATE_BILL = "pmpd_hour_estimate";

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    /**
     * 工时变更明细看板（模板变更报告）
     */
    private static final String CHANGE_REPORT = "pmpd_workhour_changerpt";

    private static final int DEFAULT_BATCH_SIZE = 100;

    private WorkHourTemplateHelper() {
    }

    /**
     * 按一级行业、行业编码排序模板行业分录
     *
     * @param collection 行业分录（industryone、industry）
     */
    public static void sortByIndustry(DynamicObjectCollection collection) {
        // Rows with a null industry or number sort as empty text, ahead of all numbered rows,
        // instead of failing the comparator.
        collection.sort(Comparator.comparing((DynamicObject row) -> basedataNumber(row, "industryone"))
                .thenComparing(row -> basedataNumber(row, "industry")));
    }

    /**
     * 资源计划的预计开工时间与预计工作周期
     *
     * @param resourcePlanId 资源计划id
     * @return item1：预计开工时间（无则为null），item2：预计工作周期（无则为0）
     */
    public static Tuple<Date, BigDecimal> getResourcePlanInfo(long resourcePlanId) {
        // Only the two fields used are selected; a plan id that no longer exists yields a null
        // start and a zero period, and estimate treats that as nothing to do.
        DynamicObject plan = QueryServiceHelper.queryOne(RESOURCE_PLAN, "preapproachtime, workrepaircycle",
                new QFilter("id", "=", resourcePlanId).toArray());
        if (plan == null) {
            return new Tuple<>(null, BigDecimal.ZERO);
        }
        return new Tuple<>(plan.getDate("preapproachtime"), plan.getBigDecimal("workrepaircycle"));
    }

    /**
     * 设置估算上下文
     */
    public static void resetContext(EstimateContext context, Date startTime, BigDecimal trt, DynamicObject stageWorkHour,
                                    DynamicObject estimateBill) {
        // These are the three values WorkHourEstimateHelper.estimateWorkHour reads: the start
        // date, the period in days and the stage template that fixes the stage count.
        context.setStartTime(startTime);
        context.setTrt(trt);
        context.setStageWorkHour(stageWorkHour);
    }

    /**
     * 变更后的模板审核生效：对比模板与其最近的历史版本得到变更行，查出引用模板的工时估算单，
     * 发起工时模板变更后台任务（重新生成工时估算单并生成变更报告），任务结束回调插件的“change”
     *
     * @param plugin      发起的插件
     * @param entityId    模板实体
     * @param templateIds 重新生效的模板id
     * @param createOrgId 创建组织
     */
    public static void afterAudit(AbstractFormPlugin plugin, String entityId, List<Long> templateIds, long createOrgId) {
        // Any entity other than the estimate template is handled as a stage template.
        boolean estimated = ESTIMATE_TEMPLATE.equals(entityId);
        List<Long> ids = new ArrayList<>(templateIds.size());
        // Elements are read as Object and converted, so ids that arrive as other number types
        // still become Long.
        for (Object templateId : templateIds) {
            ids.add(ObjectConverterWrapper.getLong(templateId));
        }
        Map<String, Object> templateId2ModifiedData = new LinkedHashMap<>(ids.size());
        for (Long templateId : ids) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, entityId);
            // A template that cannot be loaded gets no comparison entry.
            if (template == null) {
                continue;
            }
            // The history copy with the highest id among those whose sourcebillid is this template
            // stands for the state before the change; when there is none, every industry with any
            // nonzero value counts as changed.
            List<Object> previousIds = QueryServiceHelper.queryPrimaryKeys(entityId,
                    new QFilter("sourcebillid", "=", templateId).toArray(), "id desc", 1);
            DynamicObject previous = previousIds.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(previousIds.get(0), entityId);
            // Keys are the template ids as text, and values are lists of plain maps, one per
            // changed industry.
            templateId2ModifiedData.put(String.valueOf(templateId),
                    estimated ? compareEstimateTemplate(template, previous) : compareStageTemplate(template, previous));
        }
        // Only live bills are picked, because history copies have a nonzero sourcebillid.
        QFilter billFilter = new QFilter(estimated ? "estimate_workhour" : "stage_workhour", "in", ids)
                .and(new QFilter("sourcebillid", "=", 0L));
        List<Object> estimatedBillIds = QueryServiceHelper.queryPrimaryKeys(ESTIMATE_BILL, billFilter.toArray(), "id", -1);

        Map<String, Object> data = new HashMap<>(8);
        data.put("userId", RequestContext.get().getCurrUserId());
        data.put("creageOrgId", createOrgId);
        data.put("estimatedWorkHourTemplate", estimated);
        data.put("templateId2ModifiedData", templateId2ModifiedData);
        data.put("estimatedBillIds", new ArrayList<>(estimatedBillIds));
        Map<String, Object> params = new HashMap<>(2);
        params.put("data", data);

        // The task class and the click class are named by strings, so renaming either breaks the
        // dispatch without a compile error.
        JobInfo jobInfo = JobInfoBuilder.builder()
                .appId("pmpd")
                .name(ResManager.loadKDString("工时模板变更", "WorkHourTemplateHelper_0", "mmc-pmpd-business"))
                .taskClassName("kd.pmc.pmpd.formplugin.bigtask.WorkHourTemplateChangeTask")
                .params(params)
                .build();
        // The job may move to the background but cannot be stopped midway.
        JobForm.dispatch(JobFormInfoBuilder.builder()
                .jobInfo(jobInfo)
                .closeCallBack(new CloseCallBack(plugin, "change"))
                .clickClassName("kd.pmc.pmpd.formplugin.bigtask.WorkHourTemplateChangeTaskClick")
                .canBackground(true)
                .canStop(false)
                .build(), plugin.getView());
    }

    /**
     * 引用模板的工时估算单
     *
     * @param estimated        true-估算工时模板，false-阶段工时模板
     * @param estimatedBillIds 工时估算单id
     * @return 行：模板id，列：工时估算单id
     */
    public static Table<Long, Long, EstimatedBillChangeInfo> getTemplateId2EstimatedBillTable(boolean estimated, List<Long> estimatedBillIds) {
        // TreeBasedTable keeps template ids and bill ids sorted, so later loops visit them in
        // ascending order.
        Table<Long, Long, EstimatedBillChangeInfo> table = TreeBasedTable.create();
        // A null or empty id list gives an empty table rather than running an in query with no
        // values.
        if (estimatedBillIds == null || estimatedBillIds.isEmpty()) {
            return table;
        }
        List<Long> billIds = new ArrayList<>(estimatedBillIds.size());
        for (Object billId : estimatedBillIds) {
            billIds.add(ObjectConverterWrapper.getLong(billId));
        }
        String templateField = estimated ? "estimate_workhour" : "stage_workhour";
        for (DynamicObject row : QueryServiceHelper.query(ESTIMATE_BILL, "id, " + templateField,
                new QFilter("id", "in", billIds).toArray())) {
            long templateId = row.getLong(templateField);
            // Bills whose template field reads 0 have no template and are left out; each kept cell
            // starts with a fresh EstimatedBillChangeInfo.
            if (templateId != 0L) {
                table.put(templateId, row.getLong("id"), new EstimatedBillChangeInfo());
            }
        }
        return table;
    }

    /**
     * 每批重新生成的工时估算单数量
     */
    public static int getBatchSizeFromAppParam() {
        // The value is the constant 100; no parameter is read.
        return DEFAULT_BATCH_SIZE;
    }

    /**
     * 按变更后的模板重新生成工时估算单：原单据先复制一份历史，再按模板重建行业（估算工时模板）或阶段占比
     * （阶段工时模板），重新估算每日工时并汇总表头工时后保存
     *
     * @param estimated true-估算工时模板，false-阶段工时模板
     * @param billIds   本批工时估算单id
     * @param table     行：模板id，列：工时估算单id
     * @throws CloneNotSupportedException 单据不能复制时
     */
    public static void regenerateEstimatedBill(boolean estimated, Object[] billIds, Table<Long, Long, EstimatedBillChangeInfo> table)
            throws CloneNotSupportedException {
        // Each bill can add two objects to this list: its history copy and itself.
        List<DynamicObject> saveBills = new ArrayList<>(billIds.length * 2);
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, ESTIMATE_BILL);
            // Ids that no longer load are skipped.
            if (bill == null) {
                continue;
            }
            // The copy is taken before any template is applied, so it holds the bill as it was;
            // moving this line later would store the new state as the history.
            saveBills.add(copyHistory(bill));

            long stageTemplateId = bill.getLong("stage_workhour_id");
            DynamicObject stageTemplate = stageTemplateId == 0L ? null : BusinessDataServiceHelper.loadSingle(stageTemplateId, STAGE_TEMPLATE);
            // On the estimate-template path, industry rows are rebuilt first, which drops their
            // stage rows, and the stage template then restores stage ratios on the estimate tab
            // only. On the stage-template path, stage ratios are rebuilt on both tabs and the
            // industry rows stay as they are.
            if (estimated) {
                long templateId = bill.getLong("estimate_workhour_id");
                DynamicObject template = templateId == 0L ? null : BusinessDataServiceHelper.loadSingle(templateId, ESTIMATE_TEMPLATE);
                if (template != null) {
                    applyEstimateTemplate(bill, template);
                }
                if (stageTemplate != null) {
                    applyStageTemplate4Estimate(bill, stageTemplate);
                }
            } else if (stageTemplate != null) {
                applyStageTemplate4Estimate(bill, stageTemplate);
                applyStageTemplate4Standard(bill, stageTemplate);
            }
            // Daily and summary rows are recomputed even when no template could be loaded;
            // estimate itself decides whether the dates allow it.
            estimate(bill, stageTemplate);
            // Header totals are recomputed after the tabs change, from whichever tab workhourtype
            // selects.
            summaryWorkHour(bill);
            saveBills.add(bill);
        }
        if (!saveBills.isEmpty()) {
            // History copies and updated bills are saved in one new transaction, so a failure
            // writes neither half.
            TXServiceHelper.executeWithTX(() -> SaveServiceHelper.save(saveBills.toArray(new DynamicObject[0])));
        }
    }

    /**
     * 每个模板生成一张变更报告：变更的行业工时（阶段模板另有阶段占比），以及重新生成的工时估算单
     *
     * @param estimated               true-估算工时模板，false-阶段工时模板
     * @param userId                  操作人
     * @param createOrgId             创建组织
     * @param templateId2ModifiedData 模板的变更行
     * @param table                   行：模板id，列：工时估算单id
     */
    public static void generateReportFromTemplate(boolean estimated, Long userId, Long createOrgId,
                                                  Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData,
                                                  Table<Long, Long, EstimatedBillChangeInfo> table) {
        // A template is included if it has bills or changed rows. A template with changed rows but
        // no bills still gets a report, and one with bills but no changes gets a report without
        // industry rows.
        Set<Long> templateIds = new TreeSet<>(table.rowKeySet());
        if (templateId2ModifiedData != null) {
            templateIds.addAll(templateId2ModifiedData.keySet());
        }
        String templateEntity = estimated ? ESTIMATE_TEMPLATE : STAGE_TEMPLATE;
        // All reports from one call share the same creation time.
        Date now = new Date();
        List<DynamicObject> reports = new ArrayList<>(templateIds.size());
        for (Long templateId : templateIds) {
            // A template that no longer exists leaves templatenumber null.
            DynamicObject template = QueryServiceHelper.queryOne(templateEntity, "number", new QFilter("id", "=", templateId).toArray());
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject(CHANGE_REPORT);
            report.set("reason", estimated ? "estimate_workhour" : "stage_workhour");
            report.set("templateid", templateId);
            report.set("templatenumber", template == null ? null : template.getString("number"));
            report.set("creator", userId);
            report.set("org", createOrgId);
            report.set("createtime", now);
            // table.row returns an empty map for a template without bills, so no plan rows are
            // added in that case.
            addResourcePlanRows(report, table.row(templateId).keySet());
            List<IndustryWorkHourModifiedData> modifiedDatas = templateId2ModifiedData == null ? null : templateId2ModifiedData.get(templateId);
            if (modifiedDatas != null) {
                addIndustryRows(report, modifiedDatas);
            }
            reports.add(report);
        }
        if (!reports.isEmpty()) {
            // All reports go to a single save call.
            SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        }
    }

    private static void addResourcePlanRows(DynamicObject report, Set<Long> billIds) {
        DynamicObjectCollection rows = report.getDynamicObjectCollection("resourceplan_entryentity");
        for (Long billId : billIds) {
            // Each bill is queried on its own, and a bill that no longer exists is skipped.
            DynamicObject bill = QueryServiceHelper.queryOne(ESTIMATE_BILL, "id, billno, resourceplan, resourceplanid",
                    new QFilter("id", "=", billId).toArray());
            if (bill == null) {
                continue;
            }
            // The newest copy is the one regenerateEstimatedBill made, provided it ran first; a
            // bill that was never regenerated has no copy and leaves the pre_ fields empty.
            DynamicObjectCollection histories = QueryServiceHelper.query(ESTIMATE_BILL, "id, billno",
                    new QFilter("sourcebillid", "=", billId).toArray(), "id desc", 1);
            DynamicObject row = rows.addNew();
            row.set("resourceplan", bill.getString("resourceplan"));
            row.set("resourceplanid", bill.getLong("resourceplanid"));
            row.set("cur_estimatedbill", bill.getString("billno"));
            row.set("cur_estimatedbillid", billId);
            if (!histories.isEmpty()) {
                row.set("pre_estimatedbill", histories.get(0).getString("billno"));
                row.set("pre_estimatedbillid", histories.get(0).getLong("id"));
            }
        }
    }

    private static void addIndustryRows(DynamicObject report, List<IndustryWorkHourModifiedData> modifiedDatas) {
        DynamicObjectCollection rows = report.getDynamicObjectCollection("estimate_entryentity");
        for (IndustryWorkHourModifiedData modifiedData : modifiedDatas) {
            DynamicObject row = rows.addNew();
            row.set("industryone", modifiedData.getIndustryOneId());
            row.set("industry", modifiedData.getIndustryId());
            // Null values become 0, so the pre and cur columns always hold numbers.
            row.set("pre_routineworkhour", zeroIfNull(modifiedData.getOldRoutineWorkHour()));
            row.set("cur_routineworkhour", zeroIfNull(modifiedData.getRoutineWorkHour()));
            row.set("pre_nonroutineworkhour", zeroIfNull(modifiedData.getOldNonRoutineWorkHour()));
            row.set("cur_nonroutineworkhour", zeroIfNull(modifiedData.getNonRoutineWorkHour()));
            row.set("pre_totalhours", zeroIfNull(modifiedData.getOldTotalHours()));
            row.set("cur_totalhours", zeroIfNull(modifiedData.getTotalHours()));
            // Rows built from compareEstimateTemplate maps carry no stage list, so they get no
            // stage sub-rows.
            if (modifiedData.getStageTemplateModifiedDataList() == null) {
                continue;
            }
            DynamicObjectCollection stageRows = row.getDynamicObjectCollection("subentryentity");
            for (StageTemplateModifiedData stageData : modifiedData.getStageTemplateModifiedDataList()) {
                DynamicObject stageRow = stageRows.addNew();
                stageRow.set("stage", stageData.getStage());
                stageRow.set("pre_percentage", zeroIfNull(stageData.getOldPercentage()));
                stageRow.set("cur_percentage", zeroIfNull(stageData.getPercentage()));
            }
        }
    }

    /**
     * 估算工时模板的变更行：按行业对比例行、非例行、总工时，有任一不同即为变更
     */
    private static List<Map<String, Object>> compareEstimateTemplate(DynamicObject template, DynamicObject previous) {
        // Rows are matched by industry id, not by position, so reordering rows alone is never a
        // change.
        Map<Long, DynamicObject> currentRows = rowsByIndustry(template.getDynamicObjectCollection("entryentity"), "industry_id");
        Map<Long, DynamicObject> previousRows = previous == null ? new HashMap<>(0)
                : rowsByIndustry(previous.getDynamicObjectCollection("entryentity"), "industry_id");
        List<Map<String, Object>> result = new ArrayList<>(currentRows.size());
        // Industries in the current template come first, followed by those found only in the old
        // one.
        for (Long industryId : unionKeys(currentRows, previousRows)) {
            DynamicObject current = currentRows.get(industryId);
            DynamicObject old = previousRows.get(industryId);
            Map<String, Object> modified = new HashMap<>(10);
            // The key came from one of the two maps, so at least one side exists, and the
            // first-level industry is read from whichever side is present.
            modified.put("industryOneId", (current != null ? current : old).getLong("industryone_id"));
            modified.put("industryId", industryId);
            boolean changed = false;
            // Each triple gives the source field, the key for the new value and the key for the
            // old value.
            for (String[] keys : new String[][]{{"routineworkhour", "routineWorkHour", "oldRoutineWorkHour"},
                    {"nonroutineworkhour", "nonRoutineWorkHour", "oldNonRoutineWorkHour"},
                    {"totalhours", "totalHours", "oldTotalHours"}}) {
                // A side that is absent counts as zero: an industry added with routine 8 compares
                // 8 against 0 and is reported, while one added with all zeros is not.
                BigDecimal value = current == null ? BigDecimal.ZERO : current.getBigDecimal(keys[0]);
                BigDecimal oldValue = old == null ? BigDecimal.ZERO : old.getBigDecimal(keys[0]);
                modified.put(keys[1], value);
                modified.put(keys[2], oldValue);
                // compareTo ignores scale, so 8 and 8.00 are equal and do not count as a change.
                changed = changed || value.compareTo(oldValue) != 0;
            }
            if (changed) {
                // Unchanged industries are dropped, so an empty list means that no compared value
                // changed.
                result.add(modified);
            }
        }
        return result;
    }

    /**
     * 阶段工时模板的变更行：按行业对比总工时与各阶段占比，有任一不同即为变更
     */
    private static List<Map<String, Object>> compareStageTemplate(DynamicObject template, DynamicObject previous) {
        Map<Long, DynamicObject> currentRows = rowsByIndustry(template.getDynamicObjectCollection("entryentity"), "industry_id");
        Map<Long, DynamicObject> previousRows = previous == null ? new HashMap<>(0)
                : rowsByIndustry(previous.getDynamicObjectCollection("entryentity"), "industry_id");
        List<Map<String, Object>> result = new ArrayList<>(currentRows.size());
        for (Long industryId : unionKeys(currentRows, previousRows)) {
            DynamicObject current = currentRows.get(industryId);
            DynamicObject old = previousRows.get(industryId);
            BigDecimal totalHours = current == null ? BigDecimal.ZERO : current.getBigDecimal("totalhours");
            BigDecimal oldTotalHours = old == null ? BigDecimal.ZERO : old.getBigDecimal("totalhours");
            // Stage templates compare total hours only, not the routine and non-routine split.
            boolean changed = totalHours.compareTo(oldTotalHours) != 0;
            Map<Integer, BigDecimal> percentages = percentageByStage(current);
            Map<Integer, BigDecimal> oldPercentages = percentageByStage(old);
            // Every stage in either version is listed, changed or not, so the report shows the
            // full ratio set. Example: old stage 1 at 0.5 and stage 2 at 0.5, against new stage 1
            // at 0.4 and stage 2 at 0.6, lists both stages and marks the industry as changed.
            List<Map<String, Object>> stageDatas = new ArrayList<>(percentages.size());
            for (Integer stage : unionKeys(percentages, oldPercentages)) {
                BigDecimal percentage = percentages.getOrDefault(stage, BigDecimal.ZERO);
                BigDecimal oldPercentage = oldPercentages.getOrDefault(stage, BigDecimal.ZERO);
                Map<String, Object> stageData = new HashMap<>(4);
                stageData.put("stage", stage);
                stageData.put("percentage", percentage);
                stageData.put("oldPercentage", oldPercentage);
                stageDatas.add(stageData);
                changed = changed || percentage.compareTo(oldPercentage) != 0;
            }
            if (!changed) {
                continue;
            }
            Map<String, Object> modified = new HashMap<>(6);
            modified.put("industryOneId", (current != null ? current : old).getLong("industryone_id"));
            modified.put("industryId", industryId);
            modified.put("totalHours", totalHours);
            modified.put("oldTotalHours", oldTotalHours);
            modified.put("stageTemplateModifiedDataList", stageDatas);
            result.add(modified);
        }
        return result;
    }

    /**
     * A null row gives an empty map, and a repeated stage number keeps the later row's ratio.
     */
    private static Map<Integer, BigDecimal> percentageByStage(DynamicObject industryRow) {
        Map<Integer, BigDecimal> result = new LinkedHashMap<>(8);
        if (industryRow != null) {
            for (DynamicObject stageRow : industryRow.getDynamicObjectCollection("subentryentity")) {
                result.put(stageRow.getInt("stage_stage"), stageRow.getBigDecimal("stage_percentage"));
            }
        }
        return result;
    }

    private static Map<Long, DynamicObject> rowsByIndustry(DynamicObjectCollection rows, String industryKey) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // putIfAbsent keeps the first row when an industry repeats.
            result.putIfAbsent(row.getLong(industryKey), row);
        }
        return result;
    }

    private static <K> Set<K> unionKeys(Map<K, ?> first, Map<K, ?> second) {
        // Keys of the first map keep their order, and keys found only in the second follow in
        // their own order.
        Set<K> keys = new LinkedHashSet<>(first.keySet());
        keys.addAll(second.keySet());
        return keys;
    }

    /**
     * 原单据复制为历史：编号加“_序号”，sourcebillid 记原单据id
     */
    private static DynamicObject copyHistory(DynamicObject bill) {
        // The suffix is one more than the number of existing copies: with two copies already,
        // billno B becomes B_3.
        int historyCount = QueryServiceHelper.query(ESTIMATE_BILL, "id",
                new QFilter("sourcebillid", "=", bill.getPkValue()).toArray()).size();
        DynamicObject history = DynamicObjectCopyHelper.copy(bill);
        history.set("billno", bill.getString("billno") + "_" + (historyCount + 1));
        history.set("sourcebillid", bill.getPkValue());
        return history;
    }

    /**
     * 按估算工时模板重建估算工时页签的行业分录，阶段、每日与汇总分录随之清空
     */
    private static void applyEstimateTemplate(DynamicObject bill, DynamicObject template) {
        DynamicObjectCollection templateRows = template.getDynamicObjectCollection("entryentity");
        // The loaded template is sorted in place, so new bill rows follow first-level industry and
        // then industry number.
        sortByIndustry(templateRows);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Clearing the rows also drops their stage and daily sub-entries; estimate refills the
        // daily rows, and stage rows come back only when a stage template is present.
        rows.clear();
        bill.getDynamicObjectCollection("entryentity_summary").clear();
        for (DynamicObject templateRow : templateRows) {
            DynamicObject row = rows.addNew();
            // The bill row and the template row share the field names listed in ENTRY_FIELDS.
            for (String field : WorkHourEstimateBillConsts.ENTRY_FIELDS) {
                row.set(field, templateRow.get(field));
            }
        }
    }

    /**
     * 按阶段工时模板重建估算工时页签各行业的阶段占比与阶段工时
     */
    private static void applyStageTemplate4Estimate(DynamicObject bill, DynamicObject stageTemplate) {
        Map<Long, List<DynamicObject>> industry2StageRows = stageRowsByIndustry(stageTemplate);
        bill.getDynamicObjectCollection("entryentity_summary").clear();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection stageRows = row.getDynamicObjectCollection("subentryentity_stage");
            stageRows.clear();
            row.getDynamicObjectCollection("subentryentity_daily").clear();
            // Stage rows are found by the bill row's industry id; an industry the stage template
            // lacks ends up with no stage rows, and estimateWorkHour then spreads its hours over
            // the whole period as one stage.
            for (DynamicObject templateStageRow : industry2StageRows.getOrDefault(row.getLong("industry_id"), new ArrayList<>(0))) {
                DynamicObject stageRow = stageRows.addNew();
                stageRow.set("stage_stage", templateStageRow.get("stage_stage"));
                stageRow.set("stage_industryone_id", templateStageRow.get("stage_industryone_id"));
                stageRow.set("stage_industry_id", templateStageRow.get("stage_industry_id"));
                stageRow.set("stage_percentage", templateStageRow.get("stage_percentage"));
                // Stage hours are filled here from the row's current hours, so they hold values
                // even when estimate later returns early without recomputing them.
                WorkHourEstimateHelper.setStageHours("", row, stageRow);
            }
        }
    }

    /**
     * 按阶段工时模板重建标准工时页签各行业的阶段占比
     */
    public static void applyStageTemplate4Standard(DynamicObject bill, DynamicObject stageTemplate) {
        Map<Long, List<DynamicObject>> industry2StageRows = stageRowsByIndustry(stageTemplate);
        bill.getDynamicObjectCollection("s_entryentity_summary").clear();
        for (DynamicObject row : bill.getDynamicObjectCollection("s_entryentity")) {
            DynamicObjectCollection stageRows = row.getDynamicObjectCollection("s_subentryentity_stage");
            stageRows.clear();
            row.getDynamicObjectCollection("s_subentryentity_daily").clear();
            // Only the stage and ratio are set on the standard tab; its stage hours are left to
            // estimateWorkHour, which fills them when it runs.
            for (DynamicObject templateStageRow : industry2StageRows.getOrDefault(row.getLong("s_industry_id"), new ArrayList<>(0))) {
                DynamicObject stageRow = stageRows.addNew();
                stageRow.set("s_stage_industry", templateStageRow.get("stage_industry_id"));
                stageRow.set("s_stage_stage", templateStageRow.get("stage_stage"));
                stageRow.set("s_stage_percentage", templateStageRow.get("stage_percentage"));
            }
        }
    }

    /**
     * Grouping uses each stage row's own stage_industry_id, not the industry row it sits under,
     * and keeps the row order.
     */
    private static Map<Long, List<DynamicObject>> stageRowsByIndustry(DynamicObject stageTemplate) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject industryRow : stageTemplate.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject stageRow : industryRow.getDynamicObjectCollection("subentryentity")) {
                result.computeIfAbsent(stageRow.getLong("stage_industry_id"), k -> new ArrayList<>(8)).add(stageRow);
            }
        }
        return result;
    }

    /**
     * 资源计划有开工时间、工作周期不小于阶段数时，重新估算两个页签的每日工时
     */
    private static void estimate(DynamicObject bill, DynamicObject stageTemplate) {
        Tuple<Date, BigDecimal> planInfo = getResourcePlanInfo(bill.getLong("resourceplanid"));
        int stage = stageTemplate == null ? bill.getInt("stage") : stageTemplate.getInt("stage");
        // Estimation is skipped when the plan has no start date, the stage count is 0, or the
        // period is shorter than the stage count; for example, 2 days for 3 stages would give the
        // third stage 0 days.
        if (planInfo.item1 == null || stage == 0 || planInfo.item2.intValue() < stage) {
            return;
        }
        try {
            EstimateContext context = EstimateContext.get();
            resetContext(context, planInfo.item1, planInfo.item2, stageTemplate, bill);
            // Each tab is estimated only if it has industry rows, with its own init call right
            // before its estimate.
            if (!bill.getDynamicObjectCollection("entryentity").isEmpty()) {
                context.initEstimateContext();
                WorkHourEstimateHelper.estimateWorkHour(true, bill, null);
            }
            if (!bill.getDynamicObjectCollection("s_entryentity").isEmpty()) {
                context.initStandardContext();
                WorkHourEstimateHelper.estimateWorkHour(false, bill, null);
            }
        } finally {
            // The context is removed even after a failure, so its values do not leak into the next
            // estimate.
            EstimateContext.remove();
        }
    }

    /**
     * 表头工时按工时类型取估算工时或标准工时页签的合计
     */
    private static void summaryWorkHour(DynamicObject bill) {
        // Any workhourtype other than standard, including an empty one, uses the estimate tab.
        boolean standard = "standard".equals(bill.getString("workhourtype"));
        String prefix = standard ? "s_" : "";
        BigDecimal routine = BigDecimal.ZERO;
        BigDecimal nonRoutine = BigDecimal.ZERO;
        // Example: routine hours of 8 and 4 with non-routine hours of 2 and 0 give totals of 12, 2
        // and 14.
        for (DynamicObject row : bill.getDynamicObjectCollection(prefix + "entryentity")) {
            routine = routine.add(row.getBigDecimal(prefix + "routineworkhour"));
            nonRoutine = nonRoutine.add(row.getBigDecimal(prefix + "nonroutineworkhour"));
        }
        bill.set("totalroutworkhour", routine);
        bill.set("totalnoroutworkhour", nonRoutine);
        bill.set("totalestimateworkhour", routine.add(nonRoutine));
    }

    private static String basedataNumber(DynamicObject row, String field) {
        DynamicObject value = row.getDynamicObject(field);
        String number = value == null ? null : value.getString("number");
        return number == null ? "" : number;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
