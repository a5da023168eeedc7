/*
 * Computes monthly work hours. calMonthHour fixes the bounds of the target month and then loops
 * over the current-version plans with pulishstatus "0". For each plan, getIndustryHours sums the
 * daily hours that fall in the month, per industry, from the newest estimate bill. setMonthHours
 * writes those sums into the plan's monthly hour bill and recomputes that year's total row. All
 * changed bills are saved in one call, and then the list is refreshed.
 */
package kd.pmc.pmpd.resourceplan.task;

import java.math.BigDecimal;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 月度工时计算：资源计划（发布状态为“0”预排的当前版本）工时估算单的每日工时，按行业汇总到月度工时单
 * （pmpd_monthhourbill）该年该月的列，并重算该年的合计行
 */
public final class AutoCalMonthHourTaskHelper {

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private static final String ESTIMATE_BILL = "pmpd_hour_estimate";

    private static final String MONTH_HOUR_BILL = "pmpd_monthhourbill";

    private AutoCalMonthHourTaskHelper() {
    }

    /**
     * 计算当月或上月的月度工时，完成后刷新列表
     *
     * @param isCurMonth true-当月，false-上月
     * @param plugin     月度工时单列表插件
     */
    public static void calMonthHour(boolean isCurMonth, AbstractListPlugin plugin) {
        Calendar calendar = Calendar.getInstance();
        // The calendar is moved to midnight on day 1, so that monthStart is the exact start of the
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!isCurMonth) {
            // Stepping back one month from January rolls to December of the previous year, and the
            // year read below follows that roll.
            calendar.add(Calendar.MONTH, -1);
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so 1 is added. For example, MONTH 2 becomes March, which
        // is month 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        Date monthStart = calendar.getTime();
        // Together these give a half-open range: a day counts when monthStart <= day <
        // nextMonthStart.
        calendar.add(Calendar.MONTH, 1);
        Date nextMonthStart = calendar.getTime();
        String monthField = monthField(Month.of(month));

        QFilter planFilter = new QFilter("pulishstatus", "=", "0").and(new QFilter("version", "=", 0L));
        List<DynamicObject> monthHourBills = new ArrayList<>(16);
        for (DynamicObject plan : QueryServiceHelper.query(RESOURCE_PLAN, "id", planFilter.toArray(), "id")) {
            Map<Long, BigDecimal> industryHours = getIndustryHours(plan.getLong("id"), monthStart, nextMonthStart);
            // Plans with no estimate bill are skipped; their monthly bill is not created or
            // touched.
            if (industryHours == null) {
                continue;
            }
            monthHourBills.add(setMonthHours(plan.getLong("id"), year, monthField, industryHours));
        }
        if (!monthHourBills.isEmpty()) {
            SaveServiceHelper.save(monthHourBills.toArray(new DynamicObject[0]));
        }
        IFormView view = plugin.getView();
        // Only a list view is refreshed, but the notification is shown in either case. The count
        // it reports covers only the plans that had an estimate bill.
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("%1$d年%2$d月工时计算完成，共%3$d个资源计划。",
                "AutoCalMonthHourTaskHelper_0", "mmc-pmpd-business"), year, month, monthHourBills.size()));
    }

    /**
     * 资源计划工时估算单（按工时类型取估算或标准页签）在该月内的每日工时，按行业汇总
     *
     * @return 行业id与工时；资源计划没有工时估算单时为null
     */
    private static Map<Long, BigDecimal> getIndustryHours(long resourcePlanId, Date monthStart, Date nextMonthStart) {
        // The query sorts by id desc and keeps one key, so the bill with the highest id is used,
        // and only bills whose sourcebillid is 0 are considered.
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(ESTIMATE_BILL,
                new QFilter[]{new QFilter("resourceplanid", "=", resourcePlanId), new QFilter("sourcebillid", "=", 0L)}, "id desc", 1);
        if (billIds.isEmpty()) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billIds.get(0), ESTIMATE_BILL);
        // A workhourtype of "standard" reads the fields prefixed with s_; any other value reads
        // the fields without a prefix.
        String prefix = "standard".equals(bill.getString("workhourtype")) ? "s_" : "";
        Map<Long, BigDecimal> industryHours = new HashMap<>(16);
        for (DynamicObject industryRow : bill.getDynamicObjectCollection(prefix + "entryentity")) {
            for (DynamicObject dailyRow : industryRow.getDynamicObjectCollection(prefix + "subentryentity_daily")) {
                Date day = dailyRow.getDate(prefix + "daily_date");
                // Days outside the month, and rows without a date, are skipped. For example, when
                // computing March, a day on 1 April is excluded because
                // !day.before(nextMonthStart) holds.
                if (day == null || day.before(monthStart) || !day.before(nextMonthStart)) {
                    continue;
                }
                // merge adds up the hours of every in-month day for the same industry, across all
                // of its daily rows.
                industryHours.merge(industryRow.getLong(prefix + "industry_id"), dailyRow.getBigDecimal(prefix + "daily_workhour"), BigDecimal::add);
            }
        }
        return industryHours;
    }

    /**
     * 写入资源计划月度工时单（没有则新建）该年各行业行的该月工时，没有工时的行业行置0；
     * 该年合计行（没有则新增）各月为该年行业行之和，ttotal为全年之和
     */
    private static DynamicObject setMonthHours(long resourcePlanId, int year, String monthField, Map<Long, BigDecimal> industryHours) {
        // This first load reads only the id to find whether the plan has a bill; an existing bill
        // is then loaded in full so that its entries can be edited.
        DynamicObject monthHourBill = BusinessDataServiceHelper.loadSingle(MONTH_HOUR_BILL, "id",
                new QFilter("resourceplan", "=", resourcePlanId).toArray());
        if (monthHourBill == null) {
            monthHourBill = BusinessDataServiceHelper.newDynamicObject(MONTH_HOUR_BILL);
            monthHourBill.set("resourceplan", resourcePlanId);
            // A new bill gets its number from the coding rule.
            monthHourBill.set("billno", CodeRuleServiceHelper.getNumber(MONTH_HOUR_BILL, monthHourBill, null));
        } else {
            monthHourBill = BusinessDataServiceHelper.loadSingle(monthHourBill.getPkValue(), MONTH_HOUR_BILL);
        }
        DynamicObjectCollection rows = monthHourBill.getDynamicObjectCollection("entryentity");
        // Working on a copy keeps the caller's map unchanged. Entries removed here are the
        // industries that already have a row for this year.
        Map<Long, BigDecimal> remaining = new HashMap<>(industryHours);
        for (DynamicObject row : rows) {
            if (row.getInt("year") == year) {
                BigDecimal hours = remaining.remove(row.getLong("industry_id"));
                // An industry row for this year with no hours this month is set to zero, which
                // clears any value from an earlier run.
                row.set(monthField, hours == null ? BigDecimal.ZERO : hours);
            }
        }
        // Industries left over have no row for this year yet, so each one gets a new row.
        for (Map.Entry<Long, BigDecimal> entry : remaining.entrySet()) {
            DynamicObject row = rows.addNew();
            row.set("industry", entry.getKey());
            row.set("year", year);
            row.set(monthField, entry.getValue());
        }
        DynamicObjectCollection totalRows = monthHourBill.getDynamicObjectCollection("entryentity_total");
        // Only the total row for the same year is reused; otherwise a new one is added.
        DynamicObject totalRow = totalRows.stream().filter(row -> row.getInt("tyear") == year).findFirst().orElse(null);
        if (totalRow == null) {
            totalRow = totalRows.addNew();
            totalRow.set("tyear", year);
        }
        BigDecimal yearTotal = BigDecimal.ZERO;
        // Every month is recomputed from the year's industry rows, not only the target month. The
        // total fields are "t" plus the month field; for example, industry rows with march 10 and
        // 5 give tmarch 15.
        for (Month month : Month.values()) {
            String field = monthField(month);
            BigDecimal monthTotal = rows.stream().filter(row -> row.getInt("year") == year)
                    .map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
            totalRow.set("t" + field, monthTotal);
            yearTotal = yearTotal.add(monthTotal);
        }
        totalRow.set("ttotal", yearTotal);
        return monthHourBill;
    }

    /**
     * 月份在月度工时单上的字段，如 january
     */
    private static String monthField(Month month) {
        // Fixed English names keep the field keys, for example MARCH -> "march", independent of
        // the server's locale.
        return month.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
    }
}
