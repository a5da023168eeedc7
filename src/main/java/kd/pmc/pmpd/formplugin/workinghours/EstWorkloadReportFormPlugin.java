/*
 * Drives the estimated workload report form: it picks a default project organization and a
 * whole-year date range, checks the required filters before a query, and adds totals to each
 * result row. Both the default organization and the organization picker use the same list:
 * organizations in the project management view that the current user has permission to use. The
 * rows passed to processRowData are kept in a field, and hyperLinkClick reads that field to open
 * the matching resource plan bill in view mode. The display field is stored as a per-user setting
 * when it changes and is restored when a new form is created.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 预估工作量报表页面插件
 */
public class EstWorkloadReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Used both as the display field name and as the key of the per-user setting that
     * propertyChanged writes and afterCreateNewData reads back.
     */
    String DISPLAY = "display";

    @Override
    public void initialize() {
        super.initialize();
        // Routes the projectorg picker to beforeF7Select, which limits its choices to the
        // organizations returned by getOrgIds.
        OrgEdit orgEdit = getControl("projectorg");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Holds the rowData last passed to processRowData, and hyperLinkClick indexes it by the
     * clicked row. It starts empty, so a click before any query does nothing.
     */
    DynamicObjectCollection dynamicObjectCollectionRow = new DynamicObjectCollection();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给超链接添加监听器
        ReportList reportList = getView().getControl("reportlistap");
        // The grid control may be absent, so the click listener is added only when it exists.
        if (!ObjectUtils.isEmpty(reportList)) {
            reportList.addHyperClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        if (DISPLAY.equals(name)) {
            // The value is stored as JSON under the current user's id so that afterCreateNewData
            // can parse it back as a Boolean.
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), DISPLAY,
                    SerializationUtils.toJsonString(this.getModel().getValue(DISPLAY)));
        }

        // Picking a year resets the range to that whole year, from the first of January at
        // 00:00:00.000 to the thirty-first of December at 23:59:59.999.
        if ("statisticalyear".equals(name)) {
            Date dt = (Date) this.getModel().getValue("statisticalyear");
            if (dt != null) {
                // Only the year of dt is used, so any day of the chosen year gives the same
                // full-year range. Both values already sit on day bounds, so the normalization
                // below leaves them unchanged.
                setBeginTime(dt);
                setEndTime(dt);
            }
        }

        // Whichever date changed, the begin date is rewritten to the start of its day and the end
        // date to the end of its day.
        if ("begintime".equals(name) || "endtime".equals(name)) {
            Object o = null;
            // o is assigned inside each condition so one variable serves both fields. An empty
            // field is left as it is.
            if (!ObjectUtils.isEmpty(o = this.getModel().getValue("begintime"))) {
                Date dateEnd = setDateHMSToZero((Date) o);
                this.getModel().setValue("begintime", dateEnd);
            }
            if (!ObjectUtils.isEmpty(o = this.getModel().getValue("endtime"))) {
                Date dateEnd = setDateHMSToEndString((Date) o);
                this.getModel().setValue("endtime", dateEnd);
            }
        }

    }

    /**
     * 设置日期的时分秒为0
     */
    public static Date setDateHMSToZero(Date date) {
        // With an empty date this returns the current moment without zeroing its time, not
        // midnight.
        if (!ObjectUtils.isEmpty(date)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.getInstance uses the default time zone, so a time such as 14:35:20.123
            // becomes 00:00:00.000 on the same local day.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        return new Date();
    }

    /**
     * 设置日期的时分秒为23:59:59
     */
    public static Date setDateHMSToEndString(Date date) {
        // With an empty date this returns the current moment unchanged, like setDateHMSToZero.
        if (!ObjectUtils.isEmpty(date)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            return cal.getTime();
        }
        return new Date();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The login organization is kept only if the user may use it. Otherwise the first
        // permitted organization is used, and 0 is used when none is permitted.
        long orgId = RequestContext.get().getOrgId();
        List orgIds = this.getOrgIds();
        if (!orgIds.contains(orgId)) {
            if (orgIds.size() > 0) {
                orgId = (long) orgIds.get(0);
            } else {
                orgId = 0;
            }
        }
        this.getModel().setValue("projectorg", orgId);

        // The range defaults to the whole current year, and statisticalyear is set to the same
        // moment.
        Date dtNow = new Date(System.currentTimeMillis());
        this.setBeginTime(dtNow);
        this.setEndTime(dtNow);

        this.getModel().setValue("statisticalyear", dtNow);
        String displaySetting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), DISPLAY);
        // A missing setting, or one that parses to an empty value, leaves the display field at its
        // form default.
        if (!ObjectUtils.isEmpty(displaySetting)) {
            Boolean display = SerializationUtils.fromJsonString(displaySetting, Boolean.class);
            if (!ObjectUtils.isEmpty(display)) {
                this.getModel().setValue("display", display);
            }
        }

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // These rows are kept so that a later hyperlink click can look up the clicked row by its
        // index.
        dynamicObjectCollectionRow = rowData;
        // The year comes from statisticalyear, so that field must hold a date. verifyQuery rejects
        // any query whose filter lacks it.
        Date dateEnd = (Date) this.getModel().getValue("statisticalyear");
        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.setTime(dateEnd);
        Iterator<DynamicObject> it = rowData.iterator();
        int year = beginCalendar.get(Calendar.YEAR);
        while (it.hasNext()) {
            DynamicObject row = it.next();

            // A row with no project bill numbers, either null or the literal text "null", gets
            // empty strings in all three project columns.
            if (row.get("projectbillnos") == null || "null".equals(row.get("projectbillnos").toString())) {
                row.set("projectbillnos", "");
                row.set("projectnames", "");
                row.set("planners", "");
            }

            BigDecimal beforeyearhour = row.getBigDecimal("beforeyearhour");
            BigDecimal afteryearhour = row.getBigDecimal("afteryearhour");
            BigDecimal jan = row.getBigDecimal("jan");
            BigDecimal feb = row.getBigDecimal("feb");
            BigDecimal mar = row.getBigDecimal("mar");
            BigDecimal apr = row.getBigDecimal("apr");
            BigDecimal may = row.getBigDecimal("may");
            BigDecimal jun = row.getBigDecimal("jun");
            BigDecimal jul = row.getBigDecimal("jul");
            BigDecimal aug = row.getBigDecimal("aug");
            BigDecimal sep = row.getBigDecimal("sep");
            BigDecimal oct = row.getBigDecimal("oct");
            BigDecimal nov = row.getBigDecimal("nov");
            BigDecimal dec = row.getBigDecimal("dec");
            // The total is the hours before the year, plus the hours after it, plus the twelve
            // months. For example, 10 before, 5 after and 2 in each month gives 10 + 5 + 24 = 39.
            BigDecimal all = beforeyearhour.add(afteryearhour);
            all = all.add(jan).add(feb).add(mar);
            all = all.add(apr).add(may).add(jun);
            all = all.add(jul).add(aug).add(sep);
            all = all.add(oct).add(nov).add(dec);

            // The same total is written to both total columns, and each row is stamped with the
            // selected year.
            row.set("totalwkhour2", all);
            row.set("totalplannedwkhour", all);
            row.set("year", year);
        }
    }

    /**
     * A fresh calendar is built and every field is overwritten, so only the year of dt carries
     * over.
     */
    public void setBeginTime(Date dt) {
        Calendar calInstance = Calendar.getInstance();
        calInstance.setTime(dt);
        int year = calInstance.get(Calendar.YEAR);

        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so 0 is January.
        beginCalendar.set(Calendar.MONTH, 0);
        beginCalendar.set(Calendar.DAY_OF_MONTH, 1);
        beginCalendar.set(Calendar.HOUR_OF_DAY, 0);
        beginCalendar.set(Calendar.MINUTE, 0);
        beginCalendar.set(Calendar.SECOND, 0);
        beginCalendar.set(Calendar.MILLISECOND, 0);
        this.getModel().setValue("begintime", beginCalendar.getTime());
    }

    public void setEndTime(Date dt) {
        Calendar calInstance = Calendar.getInstance();
        calInstance.setTime(dt);
        int year = calInstance.get(Calendar.YEAR);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.YEAR, year);
        // Month 11 is December, and the range ends at its last millisecond.
        endCalendar.set(Calendar.MONTH, 11);
        endCalendar.set(Calendar.DAY_OF_MONTH, 31);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);
        this.getModel().setValue("endtime", endCalendar.getTime());
    }

    @Override
    // 查询前判断必填项
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Every missing filter adds its own line to the message, so the user sees all of them at
        // once. Returning false stops the query.
        FilterInfo filter = queryParam.getFilter();
        StringBuilder buffer = new StringBuilder();

        if (filter.getValue("projectorg") == null) {
            buffer.append(ResManager.loadKDString("项目组织不能为空。\n", "EstWorkloadReportPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
        }
        if (filter.getValue("statisticalyear") == null) {
            buffer.append(ResManager.loadKDString("年度不能为空。\n", "EstWorkloadReportPlugin_3", "mmc-pmpd-formplugin", new Object[0]));
        }
        if (filter.getValue("pulishstatusft") == null) {
            buffer.append(ResManager.loadKDString("发布状态不能为空。\n", "EstWorkloadReportPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
        }

        if (buffer.length() != 0) {
            this.getView().showMessage(
                    ResManager.loadKDString("请完善查询条件。", "EstWorkloadReportPlugin_5", "mmc-pmpd-formplugin", new Object[0]), buffer.toString(),
                    MessageTypes.Default);
            return false;
        }

        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // No rows have been kept yet, so there is nothing to resolve the click against.
        if (dynamicObjectCollectionRow == null) {
            return;
        }
        if (dynamicObjectCollectionRow.size() == 0) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("pmpd_resourceplan");
        String selectString = "id";
        // The bill number comes from the clicked row of the cached rows. The current
        // publish-status filter value must also match.
        QFilter[] filters = new QFilter[]{new QFilter("billno", "=", dynamicObjectCollectionRow.get(hyperLinkClickEvent.getRowIndex()).get("resbillno"))
                .and(new QFilter("pulishstatus", "=", this.getModel().getValue("pulishstatusft")))};
        // Only the id is fetched. If no plan matches both the bill number and the status, no form
        // opens.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmpd_resourceplan", selectString, filters);
        if (!ObjectUtils.isEmpty(dynamicObject)) {
            billShowParameter.setPkId(dynamicObject.getLong("id"));
            // The plan opens as a modal dialog in view status, so it cannot be edited from the
            // report.
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Reads organizations from the org structure that are enabled, control units, not frozen and
     * in the ProjectManageSchemeDefault view. If the user lacks permission for all organizations,
     * the list is narrowed to the ones they may use on the report entity for the given permission
     * item.
     */
    private List getOrgIds() {
        // 项目组织过滤
        QFilter[] filters = new QFilter[]{new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", Boolean.TRUE),
                new QFilter("isfreeze", "=", Boolean.FALSE),
                new QFilter("view.number", "=", "ProjectManageSchemeDefault")};

        Map<Object, DynamicObject> adminOrg = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", filters);
        // When no organization qualifies, an empty list is returned and the permission lookup is
        // skipped.
        if (adminOrg.isEmpty()) {
            return new ArrayList<>();
        }

        List<Object> allOrgIds = Lists.newArrayListWithExpectedSize(adminOrg.size());
        for (Map.Entry<Object, DynamicObject> entry : adminOrg.entrySet()) {
            // Each entry contributes its org_id value, which the permission check compares with
            // contains.
            allOrgIds.add(entry.getValue().get("org_id"));
        }

        List<Object> lstOrgIds = new ArrayList<>(8);

        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(),
                null,
                "pmpd_estimatewkloadreport",
                "47150e89000000ac");

        // When narrowing, the permission result is walked in its own order, so that order decides
        // which organization afterCreateNewData chooses first.
        if (!hasPermOrgResult.hasAllOrgPerm()){
            for(long l : hasPermOrgResult.getHasPermOrgs()) {
                if (allOrgIds.contains(l)) {
                    lstOrgIds.add(l);
                }
            }

            return lstOrgIds;
        }

        return allOrgIds;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        if (StringUtils.equals(args.getProperty().getName(), "projectorg")) {
            // The picker filters organizations by id with an in condition over the same list used
            // for the default value.
            args.addCustomQFilter(new QFilter("id","in",this.getOrgIds()));
        }
    }
}
