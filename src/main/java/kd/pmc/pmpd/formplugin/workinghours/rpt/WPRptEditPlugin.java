/*
 * Builds the month-by-month workload report view and colours its cells. verifyQuery rejects a
 * query that lacks year, rpttype or pulishstatus. beforeQuery then caches the year and appends the
 * columns: a professiona text column, a hidden istotal flag, and a year group holding, for each
 * month, a decimal column plus a hidden integer flag column. processRowData sets a month's flag to
 * 1 when its value is negative, and setCellStyleRules turns that flag combined with istotal into
 * text and background colour rules. The projectorg picker is limited to project-scheme control
 * units the user may access for pmpd_workloadrpt.
 */
package kd.pmc.pmpd.formplugin.workinghours.rpt;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class WPRptEditPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    /**
     * Only the calendar year of the year filter's date is kept, stored in the page cache as a
     * string (a date in year N gives "N"), with the current date used when the filter is empty.
     * addMonthColunms reads this value for the group caption, so it must be cached before
     * buildCols runs.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterItemInfo year = queryParam.getFilter().getFilterItem("year");
        Calendar calendar = Calendar.getInstance();
        if (Objects.isNull(year.getValue())) {
            calendar.setTime(new Date());
        } else {
            calendar.setTime((Date) year.getValue());
        }
        if (Objects.isNull(year.getValue())) {
            calendar.setTime(new Date());
        } else {
            calendar.setTime((Date) year.getValue());
        }
        getPageCache().put("year", "" +calendar.get(Calendar.YEAR));
        buildCols("reportlistap");
    }

    /**
     * Checks the filters in the order year, rpttype, pulishstatus; the first empty one shows its
     * error and stops the query, and only when all three are set does the base check decide.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        FilterItemInfo year = queryParam.getFilter().getFilterItem("year");
        if (Objects.isNull(year.getValue())) {
            this.getView().showErrorNotification( ResManager.loadKDString("年度不允许为空。", "WPRptEditPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
            return false;
        }
        FilterItemInfo type = queryParam.getFilter().getFilterItem("rpttype");
        if (Objects.isNull(type.getValue())) {
            this.getView().showErrorNotification(ResManager.loadKDString("展示内容不允许为空。", "WPRptEditPlugin_5", "mmc-pmpd-formplugin", new Object[0]));
            return false;
        }
        FilterItemInfo status = queryParam.getFilter().getFilterItem("pulishstatus");
        if (Objects.isNull(status.getValue())) {
            this.getView().showErrorNotification( ResManager.loadKDString("发布状态不允许为空。", "WPRptEditPlugin_6", "mmc-pmpd-formplugin", new Object[0]));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * Appends to the list the report control returns rather than replacing it: professiona first,
     * then the hidden istotal flag, then the year group of month columns.
     */
    private void buildCols(String marks) {

        ReportList reportList =  this.getControl(marks);
        List<AbstractReportColumn> columns = reportList.getColumns();
        columns.add(getProfessionaCol());
        columns.add(getIstotalCol());
        addMonthColunms(columns);
    }

    /**
     * Visible 80px text column, captioned with the localized profession label.
     */
    private ReportColumn getProfessionaCol() {
        ReportColumn newCol = new ReportColumn();
        ColumnStyle columnStyle = new ColumnStyle();
        newCol.setStyle(columnStyle);
        newCol.setFieldKey("professiona");
        newCol.setFieldType("text");
        newCol.setWidth(new LocaleString("80px"));
        newCol.setCaption(new LocaleString( getProDisplayname() ));
        return newCol;
    }
    /**
     * Hidden integer column; the style rules treat istotal below 1 as a detail row and above 0 as
     * a total row, matching its caption, which asks whether the row is a total.
     */
    private ReportColumn getIstotalCol() {

        ReportColumn newCol = new ReportColumn();
        newCol.setFieldKey("istotal");
        newCol.setHide(true);
        newCol.setFieldType("integer");
        newCol.setCaption(new LocaleString(getHjDisplayname()));
        return newCol;
    }

    /**
     * Registers three passes of rules keyed to each month column's _int flag and to istotal,
     * building the columns first if the list is still empty because the rules are derived from
     * them. Example: Jan = -3 sets Jan_int to 1. On a row with istotal 0 only the first pass
     * matches (highlight text). On a row with istotal 1 the third pass matches (highlight text on
     * a tinted background). A total row whose Jan_int stays below 1 gets only the tinted
     * background from the second pass.
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);
        ReportList reportList =  this.getControl("reportlistap");
        if (reportList.getColumns().isEmpty()) {
            buildCols("reportlistap");
        }
        //红色 按告警
        List<AbstractReportColumn> columns = reportList.getColumns();
        // First pass: flagged cells in detail rows get the highlight text colour; group children
        // are cast to ReportColumn because the year group holds only the month columns from
        // createMonthColunm.
        for(int i=0;i<columns.size();i++){
            if(columns.get(i) instanceof ReportColumnGroup){
                ReportColumnGroup group = (ReportColumnGroup) columns.get(i);
                for (AbstractReportColumn child : group.getChildren()) {
                    ReportColumn col = (ReportColumn) child;
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#fb2323");
                    cellStyleRule.setCondition(String.format("%s_int > 0 and istotal < 1 ", col.getFieldKey()));
                    cellStyleRules.add(cellStyleRule);
                }
            }else {
                ReportColumn col= (ReportColumn) columns.get(i);
                // The professiona column has no flag of its own, so it just gets its own text
                // colour on rows with istotal below 1.
                if(col.getFieldKey().equals("professiona")){
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#87ADFF");
                    cellStyleRule.setCondition(" istotal < 1 ");
                    cellStyleRules.add(cellStyleRule);
                }else {
                    // Any other top-level column gets the same flag-based rule, built from its own
                    // field key.
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#fb2323");
                    cellStyleRule.setCondition(String.format("%s_int > 0 and istotal < 1 ", col.getFieldKey()));
                    cellStyleRules.add(cellStyleRule);
                }
            }
        }
        //背景色1
        for(int i=0;i<columns.size();i++){
            if(columns.get(i) instanceof ReportColumnGroup){
                ReportColumnGroup group = (ReportColumnGroup) columns.get(i);
                for (AbstractReportColumn child : group.getChildren()) {
                    ReportColumn col = (ReportColumn) child;
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setDegree(1);
                    cellStyleRule.setBackgroundColor("#FFFCF0");
                    cellStyleRule.setCondition(String.format("%s_int < 1 and istotal > 0 ", col.getFieldKey()));
                    cellStyleRules.add(cellStyleRule);
                }
            }else {
                ReportColumn col= (ReportColumn) columns.get(i);
                if(col.getFieldKey().equals("professiona")){
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#87ADFF");
                    cellStyleRule.setCondition(" istotal < 1 ");
                    cellStyleRules.add(cellStyleRule);
                }else {
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setBackgroundColor("#FFFCF0");
                    cellStyleRule.setCondition(String.format("%s_int < 1 and istotal>0 ", col.getFieldKey()));
                    cellStyleRules.add(cellStyleRule);
                }

            }
        }
        // Third pass: flagged cells in total rows get both the highlight text colour and the
        // tinted background.
        for(int i=0;i<columns.size();i++){
            if(columns.get(i) instanceof ReportColumnGroup){
                ReportColumnGroup group = (ReportColumnGroup) columns.get(i);
                for (AbstractReportColumn child : group.getChildren()) {
                    ReportColumn col = (ReportColumn) child;
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#fb2323");
                    cellStyleRule.setBackgroundColor("#FFFCF0");
                    cellStyleRule.setCondition(String.format("%s_int > 0 and istotal > 0 ", col.getFieldKey()));
                    cellStyleRules.add(cellStyleRule);
                }
            }else {
                ReportColumn col= (ReportColumn) columns.get(i);
                if(col.getFieldKey().equals("professiona")){
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#87ADFF");
                    cellStyleRule.setCondition(" istotal < 1 ");
                    cellStyleRules.add(cellStyleRule);
                }else {
                    CellStyleRule cellStyleRule = new CellStyleRule();
                    cellStyleRule.setFieldKey(col.getFieldKey());
                    cellStyleRule.setForeColor("#fb2323");
                    cellStyleRule.setBackgroundColor("#FFFCF0");
                    cellStyleRule.setCondition(String.format("%s_int > 0 and istotal>0 ", col.getFieldKey()));
                    cellStyleRules.add(cellStyleRule);
                }

            }
        }
    }

    /**
     * Scans every property of every row; any BigDecimal below zero sets the property named
     * <name>_int to 1, e.g. Mar = -0.5 sets Mar_int = 1, while zero or positive values leave the
     * flag untouched. This relies on each decimal property that can be negative having a matching
     * _int property, which the month columns provide.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //processRowData 用于处理报表数据。
        if(Objects.nonNull(rowData) && !rowData.isEmpty()){
            for (DynamicObject row : rowData) {
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    if (row.get(p.getName()) instanceof BigDecimal) {
                        BigDecimal v = row.getBigDecimal(p.getName());
                        if (v.compareTo(BigDecimal.ZERO) < 0) {
                            row.set(String.format("%s_int", p.getName()), 1);
                        }
                    }
                }
            }
        }
    }


    /**
     * Wraps all twelve months, January to December in Month.values order, in one group captioned
     * with the year that beforeQuery cached, giving 24 child columns.
     */
    private void addMonthColunms(List<AbstractReportColumn> columns) {
        ReportColumnGroup yearGroup = new ReportColumnGroup();
        yearGroup.setFieldKey("yeargrp");
        yearGroup.setCaption(new LocaleString(getPageCache().get("year")));

        for (Month m : Month.values()) {
            yearGroup.getChildren().addAll(createMonthColunm(m));
        }
        columns.add(yearGroup);
    }

    /**
     * Returns two columns for month m. The first is a visible decimal column keyed by the English
     * short name (JANUARY gives Jan). The second is a hidden integer flag keyed Jan_int, the key
     * pattern that processRowData and the style conditions build.
     */
    private List<ReportColumn> createMonthColunm(Month m) {
        List<ReportColumn> list = new ArrayList<>(2);
        ReportColumn newCol = new ReportColumn();
        newCol.setHide(false);
        newCol.setWidth(new LocaleString("100px"));
        newCol.setScale(2);
        newCol.setFieldKey(m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
        newCol.setFieldType("decimal");
        newCol.setScale(0);
        // The caption is English only for the en-US language tag; every other language gets the
        // Simplified Chinese short month name, while the field key stays English.
        if ("en-US".equals(Lang.get().getLangTag())) {
            newCol.setCaption(new LocaleString(m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)));
        } else {
            newCol.setCaption(new LocaleString(m.getDisplayName(TextStyle.SHORT, Locale.SIMPLIFIED_CHINESE)));
        }


        list.add(newCol);
        ReportColumn newintCol = new ReportColumn();
        newintCol.setHide(true);
        newintCol.setFieldKey(String.format("%s_int", m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)));
        newintCol.setFieldType("integer");
        newintCol.setCaption(new LocaleString(m.getDisplayName(TextStyle.SHORT, Locale.SIMPLIFIED_CHINESE)));
        list.add(newintCol);
        return list;
    }

    private String getHjDisplayname() {
        return ResManager.loadKDString("是否合计", "WPRptEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]);
    }

    private String getProDisplayname() {
        return ResManager.loadKDString("专业", "WPRptEditPlugin_3", "mmc-pmpd-formplugin", new Object[0]);
    }


    /**
     * Collects org ids from cached org structure rows that are enabled, control units, not frozen
     * and in the ProjectManageSchemeDefault view. Unless the current user has permission on all
     * orgs, it keeps only the ids also found among the user's permitted orgs for pmpd_workloadrpt.
     * An empty structure result yields an empty set, so the F7 filter then matches no org.
     */
    private Set getOrgIds() {
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("org.enable", "=", Boolean.TRUE);
        filters[1] = new QFilter("isctrlunit", "=", Boolean.TRUE);
        filters[2] = new QFilter("isfreeze", "=", Boolean.FALSE);
        filters[3] = new QFilter("view.number", "=", "ProjectManageSchemeDefault");
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", filters);
        if(!structureMap.isEmpty()){
            Set<Object> ids= Sets.newHashSetWithExpectedSize(structureMap.size());
            for (Map.Entry<Object, DynamicObject>entry:structureMap.entrySet()) {
                ids.add(entry.getValue().get("org_id"));
            }

            //上面是工程组织，下面过滤权限视图
            Set<Object> orgIds = new HashSet<>(8);
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(  Long.valueOf(RequestContext.get().getCurrUserId()) , null, "pmpd_workloadrpt", "47150e89000000ac");
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                for(long orgId:hasPermOrgResult.getHasPermOrgs()){
                    if(ids.contains(orgId)){
                        orgIds.add(orgId);
                    }
                }
                return orgIds;
            }

            return ids;
        }

        return new HashSet<Object> ();
    }


    /**
     * Registers this plugin on the projectorg picker so that beforeF7Select can restrict its
     * choices.
     */
    @Override
    public void initialize() {
        super.initialize();
        OrgEdit orgEdit = this.getControl("projectorg");
        orgEdit.addBeforeF7SelectListener(this);
    }


    /**
     * Acts only on the projectorg field and recomputes getOrgIds on every open, so the org lookup
     * and the permission check run each time the picker is shown.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        if (StringUtils.equals(args.getProperty().getName(), "projectorg")) {
            args.addCustomQFilter(new QFilter("id", "in", getOrgIds()));

        }
    }
}
