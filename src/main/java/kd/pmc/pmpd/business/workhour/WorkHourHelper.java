/*
 * Derives the reported hours for a resource plan through three chained queries. The plan number
 * gives project ids, the project ids give entry ids of status C pom_mroorder bills, and those
 * entry ids give report lines of status C sfc_processreportbill bills. The lines are summed per
 * industry and per day into nested sorted maps. queryReportWorkHour exposes the sums as an Algo
 * DataSet, and updateReportWorkHour writes them into the r_ entries of each non-history estimate
 * bill, then saves them all.
 */
package kd.pmc.pmpd.business.workhour;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇报工时：资源计划的项目 → 已审核工单分录 → 已审核生产任务报工单，按行业、报工日期汇总工时
 */
public final class WorkHourHelper {

    private static final String ESTIMATE_BILL = "pmpd_hour_estimate";

    /**
     * Days are kept as yyyy-MM-dd text, which is zero-padded, so it sorts in date order inside
     * TreeMaps.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private WorkHourHelper() {
    }

    /**
     * 资源计划的汇报工时
     *
     * @param resourcePlanNo 资源计划编号
     * @return 字段：industry（行业id）、reportdate（报工日期 yyyy-MM-dd）、activehours（工时），
     * 同一行业的行相邻，行业内按日期排序
     */
    public static DataSet queryReportWorkHour(String resourcePlanNo) {
        // The column order here must match the order of the arrays appended below.
        RowMeta rowMeta = new RowMeta(new String[]{"industry", "reportdate", "activehours"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create(WorkHourHelper.class.getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, TreeMap<String, BigDecimal>> industryEntry : reportWorkHour(resourcePlanNo).entrySet()) {
            for (Map.Entry<String, BigDecimal> dayEntry : industryEntry.getValue().entrySet()) {
                builder.append(new Object[]{industryEntry.getKey(), dayEntry.getKey(), dayEntry.getValue()});
            }
        }
        return builder.build();
    }

    /**
     * 更新全部工时估算单的汇报工时分录：按日汇总、行业及行业的每日工时
     */
    public static void updateReportWorkHour() {
        // Only bills with sourcebillid 0 are refreshed, which excludes the history copies that
        // WorkHourTemplateHelper makes with the original's id in sourcebillid.
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(ESTIMATE_BILL,
                new QFilter("sourcebillid", "=", 0L).toArray(), "id", -1);
        List<DynamicObject> bills = new ArrayList<>(billIds.size());
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, ESTIMATE_BILL);
            // The resourceplan field is read as text and used as the plan's bill number; bills
            // without one are neither changed nor saved.
            String resourcePlanNo = bill.getString("resourceplan");
            if (StringUtils.isEmpty(resourcePlanNo)) {
                continue;
            }
            fillReportWorkHour(bill, reportWorkHour(resourcePlanNo));
            bills.add(bill);
        }
        if (!bills.isEmpty()) {
            // All changed bills go to a single save call at the end.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    private static void fillReportWorkHour(DynamicObject bill, Map<Long, TreeMap<String, BigDecimal>> reportWorkHour) {
        Map<String, BigDecimal> dailyTotal = new TreeMap<>();
        DynamicObjectCollection industryRows = bill.getDynamicObjectCollection("r_entryentity");
        // Both r_ entries are cleared and rebuilt on each run, so hours from reports that no
        // longer match disappear on the next run.
        industryRows.clear();
        for (Map.Entry<Long, TreeMap<String, BigDecimal>> industryEntry : reportWorkHour.entrySet()) {
            // Key 0 gathers report lines without an industry, and it gets no industry row.
            if (industryEntry.getKey() == 0L) {
                continue;
            }
            DynamicObject industryRow = industryRows.addNew();
            industryRow.set("r_industry", industryEntry.getKey());
            DynamicObjectCollection dailyRows = industryRow.getDynamicObjectCollection("r_subentryentity_daily");
            for (Map.Entry<String, BigDecimal> dayEntry : industryEntry.getValue().entrySet()) {
                DynamicObject dailyRow = dailyRows.addNew();
                dailyRow.set("r_daily_industry", industryEntry.getKey());
                // parseDay turns the day text back into a Date at midnight in the default time
                // zone.
                dailyRow.set("r_daily_date", parseDay(dayEntry.getKey()));
                dailyRow.set("r_daily_workhour", dayEntry.getValue());
            }
        }
        // 按日汇总含没有行业的报工
        for (TreeMap<String, BigDecimal> days : reportWorkHour.values()) {
            // Example: industry 5 with 3 hours and key 0 with 2 hours on the same day give one
            // summary row of 5.
            days.forEach((day, hours) -> dailyTotal.merge(day, hours, BigDecimal::add));
        }
        DynamicObjectCollection summaryRows = bill.getDynamicObjectCollection("r_entryentity_summary");
        summaryRows.clear();
        for (Map.Entry<String, BigDecimal> dayEntry : dailyTotal.entrySet()) {
            DynamicObject summaryRow = summaryRows.addNew();
            summaryRow.set("r_summary_date", parseDay(dayEntry.getKey()));
            summaryRow.set("r_summary_workhour", dayEntry.getValue());
        }
    }

    /**
     * 按行业、报工日期汇总资源计划的汇报工时
     *
     * @return key：行业id（无行业为0），value：报工日期（yyyy-MM-dd）与工时
     */
    private static Map<Long, TreeMap<String, BigDecimal>> reportWorkHour(String resourcePlanNo) {
        Map<Long, TreeMap<String, BigDecimal>> result = new TreeMap<>();
        if (StringUtils.isEmpty(resourcePlanNo)) {
            return result;
        }
        List<Long> projectIds = new ArrayList<>(4);
        // Only version 0 of the plan is read, and the selected column is aliased so that rows
        // expose it as projectid.
        for (DynamicObject row : QueryServiceHelper.query("pmpd_resourceplan", "entry_project.projcet AS projectid",
                new QFilter("billno", "=", resourcePlanNo).and(new QFilter("version", "=", 0L)).toArray())) {
            // Rows without a project read as 0 and are left out, so they cannot match orders.
            if (row.getLong("projectid") != 0L) {
                projectIds.add(row.getLong("projectid"));
            }
        }
        // Each step returns the empty map early when the previous one found nothing, so no later
        // query gets an empty in list.
        if (projectIds.isEmpty()) {
            return result;
        }
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pom_mroorder", "treeentryentity.id AS entryid",
                new QFilter[]{new QFilter("treeentryentity.project", "in", projectIds), new QFilter("billstatus", "=", "C")})) {
            orderEntryIds.add(row.getLong("entryid"));
        }
        if (orderEntryIds.isEmpty()) {
            return result;
        }
        // A new formatter per call keeps the mutable SimpleDateFormat unshared between threads.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        for (DynamicObject row : QueryServiceHelper.query("sfc_processreportbill",
                "reportdate, sumentry.mroorderentryid AS orderentryid, sumentry.childreportentity.personnelindustry AS industry, "
                        + "sumentry.childreportentity.activehours AS activehours",
                new QFilter[]{new QFilter("sumentry.mroorderentryid", "in", orderEntryIds), new QFilter("billstatus", "=", "C")})) {
            // 单据按分录命中，报工行再按工单分录筛选
            Date reportDate = row.getDate("reportdate");
            // Lines without a report date are dropped because they have no day key.
            if (reportDate == null || !orderEntryIds.contains(row.getLong("orderentryid"))) {
                continue;
            }
            // Lines of one industry on the same day are added together, so 1.5 and 2 on one day
            // give 3.5.
            result.computeIfAbsent(row.getLong("industry"), k -> new TreeMap<>())
                    .merge(format.format(reportDate), row.getBigDecimal("activehours"), BigDecimal::add);
        }
        return result;
    }

    private static Date parseDay(String day) {
        try {
            // Only text produced by the same pattern is expected here, so a parse failure becomes
            // an IllegalArgumentException carrying that text.
            return new SimpleDateFormat(DATE_PATTERN).parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
