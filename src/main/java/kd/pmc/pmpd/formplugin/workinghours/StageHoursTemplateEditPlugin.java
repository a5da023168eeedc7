/*
 * Builds a stage work-hour template. For each industry it estimates total hours from report bills
 * of chosen projects, splits those hours across a fixed number of stages, and shows the current
 * industry row's split in two point-line charts. calculate drives the pipeline: order entries are
 * mapped to projects, report lines are grouped by industry, project and day, and a strategy picks
 * projects per industry. Project periods are then checked against the stage count, the industry
 * rows are rebuilt, and stage rows are filled under each one. Field handlers keep stage rows
 * consistent with the stage count, industry, total hours and percentages, and most of them end by
 * redrawing the charts.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.pmc.pmpd.common.consts.WorkHourTemplateConsts;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.helper.control.EntryGridHelper;
import kd.pmc.pmpd.common.helper.control.PointLineChartHelper;
import kd.pmc.pmpd.common.model.EstimateContext;
import kd.pmc.pmpd.formplugin.model.IndustryWorkHourBo;
import kd.pmc.pmpd.formplugin.workinghours.strategy.ICalculateStrategy;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Form plugin that also listens to row clicks on the industry grid. Its only fields are static
 * constants; the collapse toggle state lives in a per-user setting stored through
 * UserConfigServiceHelper.
 */
public class StageHoursTemplateEditPlugin extends AbstractWorkHourTemplateEditPlugin implements RowClickEventListener {
    private static final Log LOG = LogFactory.getLog(StageHoursTemplateEditPlugin.class);
    /**
     * Control keys of the chart showing each stage's share as a percentage and of the chart
     * showing each stage's hours.
     */
    private static final String POINTLINECHART_RATIO = "pointlinechart_ratio";
    private static final String POINTLINECHART_TOTAL = "pointlinechart_total";
    /**
     * Key of the panel whose clicks toggle the visibility of the panels keyed by
     * STAND_INDUSTRY_HOURS and STAGR_HOURS_FLEX.
     */
    private static final String EST_INDUSTRY_HOURS = "flexpanelap3";
    private static final String STAND_INDUSTRY_HOURS = "advconap";
    private static final String STAGR_HOURS_FLEX = "flexpanelap4";
    /**
     * Scales a stage ratio such as 0.25 to 25 for the percentage chart, whose y axis tops out at
     * 100.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        Container est_industry_hours = getControl(EST_INDUSTRY_HOURS);
        if (est_industry_hours != null) {
            est_industry_hours.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Boolean est_collapse = null;
        if (EST_INDUSTRY_HOURS.equals(key)) {
            String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "collapse");
            if (StringUtils.isNotBlank(setting)) {
                est_collapse = SerializationUtils.fromJsonString(setting, Boolean.class);
            }
            if (ObjectUtils.isEmpty(est_collapse)) {
                est_collapse = Boolean.FALSE;
            }
            getView().setVisible(est_collapse, STAND_INDUSTRY_HOURS);
            getView().setVisible(est_collapse, STAGR_HOURS_FLEX);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "collapse", SerializationUtils.toJsonString(!est_collapse));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Container flexpanelap2 = this.getView().getControl(EST_INDUSTRY_HOURS);
        flexpanelap2.setCollapse(false);
        this.getView().setVisible(Boolean.TRUE, STAND_INDUSTRY_HOURS);
        this.getView().setVisible(Boolean.TRUE, STAGR_HOURS_FLEX);
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "collapse");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if ("entryentity".equals(entryGrid.getEntryKey())) {
            drawPointLineChart();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("newentry_indus".equals(formOperate.getOperateKey())) {
            int stage = (int) getModel().getValue("stage");
            if (stage == 0) {
                this.getView().showTipNotification(LocaleStringHelper.buildEmptyFieldValueMsg(getModel().getDataEntityType(), "stage"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            int stage = (int) getModel().getValue("stage");
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                model.setEntryCurrentRowIndex("entryentity", rowDataEntity.getRowIndex());
                TableValueSetter tvs = new TableValueSetter("stage_stage");
                for (int i = 1; i <= stage; i++) {
                    tvs.addRow(i);
                }
                model.batchCreateNewEntryRow("subentryentity", tvs);
            }
            model.endInit();
            this.getView().updateView("subentryentity");
            drawPointLineChart();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            drawPointLineChart();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Every change in the set is handled.
        for (ChangeData changeData : e.getChangeSet()) {
            if ("stage_percentage".equals(name)) {
                percentageChanged(changeData);
            } else if ("industry".equals(name)) {
                industryChanged(changeData);
            } else if ("totalhours".equals(name)) {
                totalHoursChanged(changeData);
            } else if ("stage".equals(name)) {
                stageChanged(changeData);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("stage".equals(callBackId)) {
            stageConfirmCallBack(event);
        }
    }

    /**
     * The old stage count travels as the confirmation's custom value, written as a string by
     * stageChanged(ChangeData). On Cancel, the field is set back to that value between beginInit
     * and endInit and then refreshed. On any other result, the rows are adjusted from the old
     * count to the value now in the model.
     */
    private void stageConfirmCallBack(MessageBoxClosedEvent event) {
        int oldStage = ObjectConverterWrapper.getInt(event.getCustomVaule());
        if (event.getResult() == MessageBoxResult.Cancel) {
            getModel().beginInit();
            getModel().setValue("stage", oldStage);
            getModel().endInit();
            this.getView().updateView("stage");
        } else {
            int newStage = (int) getModel().getValue("stage");
            stageChanged(oldStage, newStage);
        }
    }

    /**
     * Adjusts the stage rows under every industry row from oldStage to newStage, then restores the
     * row that was current. Growth appends rows numbered oldStage+1 to newStage, each carrying its
     * parent's industry, so going from 2 to 4 adds stages 3 and 4. Shrinking deletes rows by index
     * from newStage up to oldStage-1, which relies on row i holding stage i+1: going from 5 to 3
     * deletes indexes 3 and 4, which are stages 4 and 5. With no industry rows nothing is done,
     * and equal counts delete an empty range.
     */
    private void stageChanged(int oldStage, int newStage) {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount == 0) {
            return;
        }
        int differenceStage = newStage - oldStage;
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        if (differenceStage > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            for (int parnetRowIndex = 0; parnetRowIndex < entryRowCount; parnetRowIndex++) {
                // batchCreateNewEntryRow acts on the subentry of the current industry row, so the
                // current index is moved before each industry row is handled.
                getModel().setEntryCurrentRowIndex("entryentity", parnetRowIndex);
                Object industryId = getModel().getValue("industry_id", parnetRowIndex);
                TableValueSetter tvs = new TableValueSetter("stage_industry_id", "stage_stage");
                // Stage numbers continue from oldStage and are pre-incremented, so the first added
                // row is oldStage+1.
                int stage = oldStage;
                for (int i = 0; i < differenceStage; i++) {
                    tvs.addRow(industryId, ++stage);
                }
                model.batchCreateNewEntryRow("subentryentity", tvs);
            }
            getModel().endInit();
            getModel().setEntryCurrentRowIndex("entryentity", entryCurrentRowIndex);
            this.getView().updateView("subentryentity");
        } else {
            for (int parnetRowIndex = 0; parnetRowIndex < entryRowCount; parnetRowIndex++) {
                // deleteEntryRows likewise targets the current industry row's subentry, which is
                // why the index moves on each pass.
                getModel().setEntryCurrentRowIndex("entryentity", parnetRowIndex);
                int[] rows = IntStream.range(newStage, oldStage).toArray();
                getModel().deleteEntryRows("subentryentity", rows);
            }
            getModel().setEntryCurrentRowIndex("entryentity", entryCurrentRowIndex);
        }
        drawPointLineChart();
    }

    /**
     * Going from zero applies at once without asking, since there are no stage rows to lose; the
     * new value is cast straight to int. Otherwise, if industry rows exist, a confirmation with
     * callback id stage is shown, and the old count is passed as a string so stageConfirmCallBack
     * can restore or apply it. Without industry rows, the new count is simply kept.
     */
    private void stageChanged(ChangeData changeData) {
        int oldStage = ObjectConverterWrapper.getInt(changeData.getOldValue());
        if (oldStage == 0) {
            stageChanged(0, (int) changeData.getNewValue());
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount == 0) {
            return;
        }
        MainEntityType dataEntityType = getModel().getDataEntityType();
        String title = String.format(ResManager.loadKDString("更改“%1s”将调整“%2s”数据行", "StageHoursTemplateEditPlugin_14", "mmc-pmpd-formplugin"),
                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "stage"), LocaleStringHelper.getPropertyDisplayName(dataEntityType, "entryentity.subentryentity"));
        this.getView().showConfirm(title + "\r\n" + ResManager.loadKDString("确定要更改吗？", "StageHoursTemplateEditPlugin_15", "mmc-pmpd-formplugin"), "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("stage", this), null, String.valueOf(oldStage));
    }

    /**
     * Rescales every stage row of the edited industry row to the new total times that row's
     * percentage; 200 hours at 0.25 gives 50. The values are written straight to the row objects
     * rather than through setValue, so the subentry view is refreshed explicitly afterwards.
     */
    private void totalHoursChanged(ChangeData changeData) {
        BigDecimal totalHours = (BigDecimal) changeData.getNewValue();
        getModel().setEntryCurrentRowIndex("entryentity", changeData.getRowIndex());
        DynamicObjectCollection stageEntryCollection = getModel().getEntryEntity("subentryentity");
        for (DynamicObject stageEntry : stageEntryCollection) {
            BigDecimal percentage = stageEntry.getBigDecimal("stage_percentage");
            stageEntry.set("stage_totalhours", totalHours.multiply(percentage));
        }
        this.getView().updateView("subentryentity");
        drawPointLineChart();
    }

    /**
     * Copies the new industry value into stage_industry on every stage row of the edited industry
     * row, between beginInit and endInit. Nothing is done when that row has no stage rows yet.
     */
    private void industryChanged(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        int parentRowIndex = changeData.getRowIndex();
        getModel().setEntryCurrentRowIndex("entryentity", parentRowIndex);
        int entryRowCount = getModel().getEntryRowCount("subentryentity");
        if (entryRowCount == 0) {
            return;
        }
        getModel().beginInit();
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            getModel().setValue("stage_industry", newValue, rowIndex, parentRowIndex);
        }
        getModel().endInit();
        this.getView().updateView("subentryentity");
    }

    /**
     * Charts are drawn once the record's data has loaded.
     */
    public void afterLoadData(EventObject e) {
        drawPointLineChart();
    }

    @Override
    protected boolean calculate(ICalculateStrategy calculateStrategy, List<Object> projectIds) {
        int stage = (int) getModel().getValue("stage");
        if (stage == 0) {
            this.getView().showTipNotification(LocaleStringHelper.buildEmptyFieldValueMsg(getModel().getDataEntityType(), "stage"));
            return false;
        }
        // 获取生产订单中的项目
        Map<Long, Long> mroOrderEntryMap = getMroOrderEntryMap(projectIds);
        if (mroOrderEntryMap.isEmpty()) {
            this.getView().showTipNotification(LocaleStringHelper.buildEmptyQueryResultMsg("pom_mroorder", "treeentryentity"));
            return false;
        }
        // 获取已审核生产任务报工单
        QFilter[] filters = {new QFilter("sumentry.mroorderentryid", "in", mroOrderEntryMap.keySet()),
                new QFilter("billstatus", "=", "C")};
        // One Calendar is reused by truncateDate for every row of the result set.
        Calendar calendar = Calendar.getInstance();
        try (DataSet dataSet = ORM.create().queryDataSet("getMroReport", "sfc_processreportbill",
                "reportdate, sumentry.childreportentity.personnelindustry, sumentry.childreportentity.activehours, sumentry.mroorderentryid",
                filters, "reportdate", -1)) {
            // Groups hours by industry-two id, then by project id, then by day; the hours of
            // several lines on one day add up inside ProjectWorkHourBo.
            Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap = new HashMap<>(16);
            for (Row row : dataSet) {
                // 行业二
                Long industryTwoId = ObjectConverterWrapper.getLong(row.get(1));
                // Lines whose industry value converts to 0 carry no industry and are skipped.
                if (industryTwoId == 0L) {
                    continue;
                }
                // 项目 ID
                Long projectId = mroOrderEntryMap.get(ObjectConverterWrapper.getLong(row.get(3)));
                // A line whose order entry id is absent from the map has no project, so it is
                // dropped.
                if (projectId == null) {
                    continue;
                }
                // 处理日期，只获取年月日
                Date reportDate = row.getDate(0);
                reportDate = truncateDate(calendar, reportDate);

                IndustryWorkHourBo<ProjectWorkHourBo> industryWorkHourBo = industryMap.computeIfAbsent(industryTwoId, k -> new IndustryWorkHourBo<>(0L));
                Map<Long, ProjectWorkHourBo> projectWorkHourBoMap = industryWorkHourBo.getProjectWorkHourBoMap();
                ProjectWorkHourBo projectWorkHourBo = projectWorkHourBoMap.computeIfAbsent(projectId, k -> new ProjectWorkHourBo());
                projectWorkHourBo.putWorkHour(reportDate, row.getBigDecimal(2));
            }
            if (industryMap.isEmpty()) {
                this.getView().showTipNotification(LocaleStringHelper.buildEmptyQueryResultMsg("sfc_processreportbill", "sumentry.childreportentity.personnelindustry"));
                return false;
            }

            // After this call, industryMap holds only each industry's selected projects, and the
            // returned set is the union of those ids.
            Set<Long> allProjectIds = filterProject(calculateStrategy, industryMap);

            // An empty map means a project failed the period check or no project could be loaded,
            // so the calculation stops.
            Map<Long, BigDecimal> projectId2Trt = getTrtByProject(allProjectIds, stage);
            if (projectId2Trt.isEmpty()) {
                return false;
            }

            // Industry rows are replaced before stage rows are built, and the returned map keeps
            // the same order as those rows.
            Map<Long, BigDecimal> industryId2TotalHours = addEstimatedWorkHourEntry(industryMap);

            Map<Long, StageWorkHourBo> stageWorkHourBoMap = calculateStageWorkHour(projectId2Trt, stage, industryId2TotalHours, industryMap);
            addStageWorkHourSubEntry(industryId2TotalHours, stageWorkHourBoMap);
        }
        return true;
    }

    /**
     * Loads the number and estperiod of each selected project. It keeps estperiod as the project's
     * period only when it is at least the stage count, so each stage spans at least one day in
     * calculateStageWorkHour. If any project falls short, for instance estperiod 3 with 4 stages,
     * all failing numbers are listed in one message and an empty map is returned. One short
     * project therefore stops the whole calculation.
     */
    private Map<Long, BigDecimal> getTrtByProject(Set<Long> allProjectIds, int stage) {
        DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("pmpd_project",
                Sets.newHashSet("number", "estperiod"));
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(allProjectIds.toArray(), dt);
        Map<Long, BigDecimal> result = Maps.newHashMapWithExpectedSize(cache.size());
        BigDecimal stageDecimal = BigDecimal.valueOf(stage);
        List<String> errorProjectNumbers = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
            DynamicObject project = entry.getValue();
            BigDecimal trt = project.getBigDecimal("estperiod");
            if (trt.compareTo(stageDecimal) < 0) {
                errorProjectNumbers.add(project.getString("number"));
                continue;
            }
            result.put((Long) entry.getKey(), trt);
        }

        if (errorProjectNumbers.isEmpty()) {
            return result;
        }

        String errorMsg = String.format(ResManager.loadKDString("以下项目的“%1$s”字段值小于“%2$s”字段值：[%3$s]", "StageHoursTemplateEditPlugin_12",
                        "mmc-pmpd-formplugin"),
                LocaleStringHelper.getPropertyDisplayName(dt, "estperiod"),
                LocaleStringHelper.getPropertyDisplayName(getModel().getDataEntityType(), "stage"), String.join("，", errorProjectNumbers));
        this.getView().showMessage(ResManager.loadKDString("操作失败", "StageHoursTemplateEditPlugin_13", "mmc-pmpd-formplugin"), errorMsg, MessageTypes.Default);
        return Collections.emptyMap();
    }

    /**
     * Zeroes the hour, minute, second and millisecond fields, and the result becomes the per-day key in
     * ProjectWorkHourBo. The shared Calendar is reset by setTime on each call.
     */
    private Date truncateDate(Calendar calendar, Date reportDate) {
        calendar.setTime(reportDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        reportDate = calendar.getTime();
        return reportDate;
    }

    /**
     * For each industry, project ids are sorted by ascending total hours and handed to the
     * strategy's peek, which returns the ids to keep. Projects it does not return are removed from
     * that industry's map in place, so later steps see only kept projects. The ids kept across all
     * industries are returned. The log line records the full sorted candidate list, not the kept
     * subset.
     */
    private Set<Long> filterProject(ICalculateStrategy calculateStrategy, Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap) {
        Set<Long> allProjectIds = new HashSet<>(16);
        for (Map.Entry<Long, IndustryWorkHourBo<ProjectWorkHourBo>> entry : industryMap.entrySet()) {
            Map<Long, ProjectWorkHourBo> projectWorkHourBoMap = entry.getValue().getProjectWorkHourBoMap();
            List<Long> projectIds = projectWorkHourBoMap.entrySet()
                    .stream()
                    .sorted(Comparator.comparing(o -> o.getValue().totalWorkHours))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            Set<Long> selectedProjectIds = calculateStrategy.peek(projectIds);
            projectWorkHourBoMap.entrySet().removeIf(o -> !selectedProjectIds.contains(o.getKey()));
            LOG.info("[{}]Select projects to participate in the calculation of working hours. industryId: {}, projectIds: {}", getModel().getDataEntityType().getName(), entry.getKey(), projectIds);
            allProjectIds.addAll(selectedProjectIds);
        }
        return allProjectIds;
    }


    /**
     * Fills stage rows under each industry row built by addEstimatedWorkHourEntry. The position
     * counter is advanced before any skip, so it keeps matching the row order of
     * industryId2TotalHours. An industry with no stage data, such as one whose total was zero,
     * keeps its row but gets no stage rows. Afterwards the first industry row is selected and made
     * current, so the charts show its stages.
     */
    private void addStageWorkHourSubEntry(Map<Long, BigDecimal> industryId2TotalHours, Map<Long, StageWorkHourBo> stageWorkHourBoMap) {
        if (stageWorkHourBoMap.isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        int index = -1;
        ICalculateStrategy averageValueStrategy = CalculateFactory.getAverageValueStrategy();
        for (Map.Entry<Long, BigDecimal> industryEntry : industryId2TotalHours.entrySet()) {
            index++;
            Long industryId = industryEntry.getKey();
            StageWorkHourBo stageWorkHourBo = stageWorkHourBoMap.get(industryId);
            if (stageWorkHourBo == null) {
                continue;
            }
            Map<Integer, List<BigDecimal>> stageWorkHourMap = stageWorkHourBo.getStageWorkHourMap();
            if (stageWorkHourMap == null) {
                continue;
            }
            BigDecimal totalHours = industryEntry.getValue();
            model.setEntryCurrentRowIndex("entryentity", index);
            TableValueSetter tvs = buildStageEntry(averageValueStrategy, stageWorkHourBo.getIndustryOneId(), industryId, stageWorkHourMap, totalHours);
            model.batchCreateNewEntryRow("subentryentity", tvs);
        }
        model.endInit();
        this.getView().updateView("subentryentity");
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.selectRows(0);
        getModel().setEntryCurrentRowIndex("entryentity", 0);
        drawPointLineChart();
    }

    /**
     * Turns per-project stage hours into one row per stage, in the map's stage order. Each row's
     * hours are the average from averageValueStrategy, and its percentage is those hours divided
     * by totalHours at two decimals. The final stage takes whatever is left of both totalHours and
     * 1, so the rows sum exactly to totalHours and to 100 percent. Once an average reaches the
     * hours still left, that stage takes the remainder and every later stage gets zero.
     */
    private TableValueSetter buildStageEntry(ICalculateStrategy averageValueStrategy,
                                             long industryOneId,
                                             Long industryTwoId,
                                             Map<Integer, List<BigDecimal>> stageWorkHourMap,
                                             BigDecimal totalHours) {
        TableValueSetter tvs = new TableValueSetter(WorkHourTemplateConsts.StageWorkHourTemplateConsts.SUBENTRY_FIELDS.toArray(new String[0]));
        Set<Map.Entry<Integer, List<BigDecimal>>> entrySet = stageWorkHourMap.entrySet();
        // index only advances on normal rows. Once capping happens, all later stages take the zero
        // branch, so index equals the stage's position whenever the last-stage check runs.
        int maxIndex = entrySet.size() - 1;

        int index = 0;
        BigDecimal summaryHours = BigDecimal.ZERO;
        BigDecimal summaryPercentage = BigDecimal.ZERO;

        for (Map.Entry<Integer, List<BigDecimal>> entry : entrySet) {
            Integer stage = entry.getKey();

            if (summaryHours.compareTo(totalHours) == 0) {
                tvs.addRow(industryOneId, industryTwoId, stage, BigDecimal.ZERO, BigDecimal.ZERO);
                continue;
            }

            if (index == maxIndex) {
                tvs.addRow(industryOneId, industryTwoId, stage, BigDecimal.ONE.subtract(summaryPercentage), totalHours.subtract(summaryHours));
                continue;
            }

            BigDecimal result = averageValueStrategy.calculate(entry.getValue());
            BigDecimal tempResult = totalHours.subtract(summaryHours);
            if (result.compareTo(tempResult) >= 0) {
                tvs.addRow(industryOneId, industryTwoId, stage, BigDecimal.ONE.subtract(summaryPercentage), tempResult);
                summaryHours = totalHours;
            } else {
                summaryHours = summaryHours.add(result);
                // With totalHours 30 and a first-stage average of 14, the row gets 14 hours and
                // 14/30 rounded to two places. With two stages, the last row then gets 16 hours
                // and 1 minus that ratio.
                BigDecimal percentage = result.divide(totalHours, 2, EstimateContext.getRoundingMode());
                summaryPercentage = summaryPercentage.add(percentage);
                tvs.addRow(industryOneId, industryTwoId, stage, percentage, result);
                index++;
            }
        }
        return tvs;
    }

    /**
     * Splits each project's daily hours into stage slices of equal length in days, which is the
     * project period divided by the stage count at ten decimals. Per industry and stage, it
     * collects one slice total per project. A day that straddles a stage boundary is shared
     * between the stages by its fractional day count on each side. Industries with a zero
     * estimated total and projects without a period are skipped.
     */
    private Map<Long, StageWorkHourBo> calculateStageWorkHour(Map<Long, BigDecimal> projectId2Trt, int stage, Map<Long, BigDecimal> industryId2TotalHours,
                                                Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap) {
        BigDecimal stageDecimal = BigDecimal.valueOf(stage);
        Map<Long, StageWorkHourBo> stageWorkHourBoMap = new HashMap<>(16);
        for (Map.Entry<Long, BigDecimal> entry : industryId2TotalHours.entrySet()) {
            if (entry.getValue().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Long industryId = entry.getKey();
            IndustryWorkHourBo<ProjectWorkHourBo> industryWorkHourBo = industryMap.get(industryId);

            StageWorkHourBo stageWorkHourBo = stageWorkHourBoMap.computeIfAbsent(industryId, k -> new StageWorkHourBo());
            stageWorkHourBo.setIndustryOneId(industryWorkHourBo.getIndustryOneId());
            Map<Integer, List<BigDecimal>> stageWorkHourMap = stageWorkHourBo.getStageWorkHourMap();
            Map<Long, ProjectWorkHourBo> projectWorkHourBoMap = industryWorkHourBo.getProjectWorkHourBoMap();
            for (Map.Entry<Long, ProjectWorkHourBo> projectWorkHourBoEntry : projectWorkHourBoMap.entrySet()) {
                BigDecimal trt = projectId2Trt.getOrDefault(projectWorkHourBoEntry.getKey(), BigDecimal.ZERO);
                if (BigDecimal.ZERO.compareTo(trt) == 0) {
                    continue;
                }
                BigDecimal stageDays = trt.divide(stageDecimal, 10, EstimateContext.getRoundingMode());
                ProjectWorkHourBo projectWorkHourBo = projectWorkHourBoEntry.getValue();
                // Gaps between report dates are filled with zero-hour days first, so each list
                // element stands for one calendar day.
                projectWorkHourBo.repair();
                List<BigDecimal> projectWokrHours = projectWorkHourBo.getProjectWokrHours();
                int size = projectWokrHours.size();
                int currentStage = 1;
                int currentIndex = 0;
                BigDecimal cueerntRemainingDays = BigDecimal.ZERO;

                // Example with period 5 and 2 stages, so 2.5 days each, and daily hours 4, 6, 8,
                // 10, 2. Stage 1 takes 4 and 6 plus half of 8, giving 14 and leaving 0.5 of day
                // three. Stage 2 starts with the other half of 8, then takes 10 and 2, giving 16.
                // The loop ends when days run out or all stages are filled, so days past the last
                // stage are ignored.
                while (currentIndex != size && currentStage <= stage) {
                    // cueerntRemainingDays is the unused fraction of the day at currentIndex,
                    // carried over from the previous stage. It is taken here, and that day is then
                    // consumed.
                    BigDecimal summary = (cueerntRemainingDays.compareTo(BigDecimal.ZERO) > 0) ?
                            projectWokrHours.get(currentIndex++).multiply(cueerntRemainingDays) :
                            BigDecimal.ZERO;

                    BigDecimal stageRemainingDays = stageDays.subtract(cueerntRemainingDays);
                    while (stageRemainingDays.compareTo(BigDecimal.ONE) >= 0 && currentIndex < size) {
                        summary = summary.add(projectWokrHours.get(currentIndex++));
                        stageRemainingDays = stageRemainingDays.subtract(BigDecimal.ONE);
                    }

                    // When days remain and a fraction of this stage is still open, the stage takes
                    // that share of the next day and leaves the rest for the following stage. With
                    // nothing open, no carry is kept.
                    if (currentIndex < size) {
                        if (stageRemainingDays.compareTo(BigDecimal.ZERO) > 0) {
                            summary = summary.add(projectWokrHours.get(currentIndex).multiply(stageRemainingDays));
                            cueerntRemainingDays = BigDecimal.ONE.subtract(stageRemainingDays);
                        } else {
                            cueerntRemainingDays = BigDecimal.ZERO;
                        }
                    }
                    List<BigDecimal> workHours = stageWorkHourMap.computeIfAbsent(currentStage++, k -> new ArrayList<>(10));
                    workHours.add(summary);
                }
                // Stages the days never reached get zero for this project, so every stage list
                // holds one value per project and the averages count it.
                for (int i = currentStage; i <= stage; i++) {
                    List<BigDecimal> workHours = stageWorkHourMap.computeIfAbsent(i, k -> new ArrayList<>(10));
                    workHours.add(BigDecimal.ZERO);
                }
            }
        }
        return stageWorkHourBoMap;
    }

    /**
     * Builds one industry row per industry, with total hours set to the strategy's result over the
     * kept projects' total hours. Existing industry rows are deleted first. The LinkedHashMap
     * records totals in the order the rows are created, which addStageWorkHourSubEntry relies on
     * to find each row's position.
     */
    private Map<Long, BigDecimal> addEstimatedWorkHourEntry(Map<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryMap) {
        Map<Long, BigDecimal> industryId2TotalHours = Maps.newLinkedHashMapWithExpectedSize(industryMap.size());
        TableValueSetter tvs = new TableValueSetter(WorkHourTemplateConsts.StageWorkHourTemplateConsts.ENTRY_FIELDS.toArray(new String[0]));
        ICalculateStrategy averageValueStrategy = CalculateFactory.getAverageValueStrategy();
        for (Map.Entry<Long, IndustryWorkHourBo<ProjectWorkHourBo>> industryEntry : industryMap.entrySet()) {
            IndustryWorkHourBo<ProjectWorkHourBo> industryWorkHourBo = industryEntry.getValue();
            Map<Long, ProjectWorkHourBo> projectWorkHourBoMap = industryWorkHourBo.getProjectWorkHourBoMap();
            List<BigDecimal> totalHours = Lists.newArrayListWithExpectedSize(projectWorkHourBoMap.size());
            for (Map.Entry<Long, ProjectWorkHourBo> projectEntry : projectWorkHourBoMap.entrySet()) {
                totalHours.add(projectEntry.getValue().totalWorkHours);
            }
            Long industryId = industryEntry.getKey();
            BigDecimal result = averageValueStrategy.calculate(totalHours);
            tvs.addRow(industryWorkHourBo.getIndustryOneId(), industryId, result);
            industryId2TotalHours.put(industryId, result);
        }
        getModel().deleteEntryData("entryentity");
        EntryGridHelper.batchCreateNewEntryRow(getView(), "entryentity", tvs);
        return industryId2TotalHours;
    }

    /**
     * Maps each tree entry id of orders with bill status C to the project on that entry, limited
     * to the given projects. Report lines are later tied to projects through these entry ids. An
     * empty query result gives an immutable empty map.
     */
    private Map<Long, Long> getMroOrderEntryMap(List<Object> projectIds) {
        QFilter[] filters = {new QFilter("treeentryentity.project", "in", projectIds),
                new QFilter("billstatus", "=", "C")};
        try (DataSet dataSet = ORM.create().queryDataSet("getMroOrderEntryId", "pom_mroorder", "treeentryentity.id, treeentryentity.project",
                filters, null, -1)) {
            if (dataSet.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<Long, Long> result = new HashMap<>(16);
            for (Row row : dataSet) {
                Long orderEntryId = ObjectConverterWrapper.getLong(row.get(0));
                Long projectId = ObjectConverterWrapper.getLong(row.get(1));
                result.put(orderEntryId, projectId);
            }
            return result;
        }
    }

    /**
     * Sets the edited stage row's hours to the parent industry row's total times the new
     * percentage, so 0.3 of 200 gives 60, then redraws the charts.
     */
    private void percentageChanged(ChangeData changeData) {
        BigDecimal percentage = (BigDecimal) changeData.getNewValue();
        int parentRowIndex = changeData.getParentRowIndex();
        BigDecimal totalHours = (BigDecimal) getModel().getValue("totalhours", parentRowIndex);
        getModel().setValue("stage_totalhours", totalHours.multiply(percentage), changeData.getRowIndex(), changeData.getParentRowIndex());
        drawPointLineChart();
    }

    /**
     * Draws the ratio chart with a y axis capped at 100 and percentage styling, so the values
     * passed in must already be scaled by 100.
     */
    private void drawPercentagePointLineChart(String[] categorys, Number[] values) {
        PointLineChart pointLineChart = PointLineChartHelper.getPointLineChart(this.getView(), POINTLINECHART_RATIO);
        PointLineChartHelper.createXAxis(pointLineChart, getXAxisName(), categorys);
        Axis yAxis = PointLineChartHelper.createYAxis(pointLineChart, getRatioYAxisName());
        yAxis.setMax(100);
        Series lineSeries = PointLineChartHelper.createLineSeries(pointLineChart, getRatioSeriesName(), true, values);
        PointLineChartHelper.setPercentageStyle(pointLineChart, yAxis, lineSeries);
        pointLineChart.refresh();
    }

    /**
     * Charts the stage rows of the current industry row: stage numbers on the x axis, percentages
     * times 100 on the ratio chart, and hours on the total chart. With no current stage rows, both
     * charts are cleared so they do not keep the previous row's points.
     */
    private void drawPointLineChart() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("subentryentity");

        if (entryEntity == null || entryEntity.isEmpty()) {
            clearPointLineChartData(POINTLINECHART_RATIO, POINTLINECHART_TOTAL);
            return;
        }
        int size = entryEntity.size();
        String[] categorys = new String[size];
        Number[] ratioValues = new Number[size];
        Number[] totalValues = new Number[size];

        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            categorys[i] = dynamicObject.getString("stage_stage");
            ratioValues[i] = (dynamicObject.getBigDecimal("stage_percentage")).multiply(ONE_HUNDRED);
            totalValues[i] = dynamicObject.getBigDecimal("stage_totalhours");
        }
        drawPercentagePointLineChart(categorys, ratioValues);

        PointLineChart totalPointLineChart = PointLineChartHelper.getPointLineChart(this.getView(), POINTLINECHART_TOTAL);
        PointLineChartHelper.createXAxis(totalPointLineChart, getXAxisName(), categorys);
        PointLineChartHelper.createYAxis(totalPointLineChart, getTotalYAxisName());
        PointLineChartHelper.createLineSeries(totalPointLineChart, getTotalSeriesName(), true, totalValues);
        totalPointLineChart.refresh();
    }

    /**
     * Clears and refreshes each chart whose key is given.
     */
    private void clearPointLineChartData(String... keys) {
        for (String key : keys) {
            PointLineChart pointLineChart = PointLineChartHelper.getPointLineChart(this.getView(), key);
            pointLineChart.clearData();
            pointLineChart.refresh();
        }
    }

    /**
     * These getters return the localized axis and series labels loaded through ResManager.
     */
    private String getXAxisName() {
        return ResManager.loadKDString("阶段", "StageHoursTemplateEditPlugin_0", "mmc-pmpd-formplugin");
    }

    private String getRatioYAxisName() {
        return ResManager.loadKDString("占比", "StageHoursTemplateEditPlugin_1", "mmc-pmpd-formplugin");
    }

    private String getTotalYAxisName() {
        return ResManager.loadKDString("合计", "StageHoursTemplateEditPlugin_2", "mmc-pmpd-formplugin");
    }

    private String getRatioSeriesName() {
        return ResManager.loadKDString("工时占比", "StageHoursTemplateEditPlugin_3", "mmc-pmpd-formplugin");
    }

    private String getTotalSeriesName() {
        return ResManager.loadKDString("报工工时合计", "StageHoursTemplateEditPlugin_4", "mmc-pmpd-formplugin");
    }

    /**
     * Holds, per industry, its industry-one id and, per stage number, a list of slice totals with
     * one entry per project. The LinkedHashMap keeps stages in the order they were first added,
     * which calculateStageWorkHour makes 1 upward, so buildStageEntry emits rows in stage order.
     */
    private static class StageWorkHourBo {
        private long industryOneId;
        private final Map<Integer, List<BigDecimal>> stageWorkHourMap = new LinkedHashMap<>(16);

        public void setIndustryOneId(long industryOneId) {
            this.industryOneId = industryOneId;
        }

        public long getIndustryOneId() {
            return industryOneId;
        }

        public Map<Integer, List<BigDecimal>> getStageWorkHourMap() {
            return stageWorkHourMap;
        }
    }

    /**
     * Holds the daily hours of one project within one industry, in a TreeMap so values come out in
     * date order, plus their running total, which is used for sorting and averaging.
     */
    private static class ProjectWorkHourBo {
        private BigDecimal totalWorkHours = BigDecimal.ZERO;
        private final Map<Date, BigDecimal> date2WorkHour = new TreeMap<>();

        /**
         * Adds the hours to the day's sum and to the running total. Keys are midnight dates from
         * truncateDate, so lines from the same day merge into one entry.
         */
        private void putWorkHour(Date date, BigDecimal workHour) {
            BigDecimal summary = date2WorkHour.getOrDefault(date, BigDecimal.ZERO);
            date2WorkHour.put(date, summary.add(workHour));
            totalWorkHours = totalWorkHours.add(workHour);
        }

        /**
         * Returns a new list of the daily values in ascending date order.
         */
        private List<BigDecimal> getProjectWokrHours() {
            return new ArrayList<>(date2WorkHour.values());
        }

        // 补齐报工日期之间缺失的日期，工时记为 0
        private void repair() {
            Calendar currentCalendar = Calendar.getInstance();
            Calendar nextCalendar = Calendar.getInstance();
            // Only gaps between consecutive recorded days are filled; days 1 and 4, for example,
            // gain days 2 and 3 with zero hours. The walk uses a snapshot array of the keys, so
            // inserting into the map does not disturb it. With one recorded day or none, nothing
            // changes.
            Date[] dateArray = date2WorkHour.keySet().toArray(new Date[0]);
            int i = 0;
            int maxIndex = dateArray.length - 1;
            while (i < maxIndex) {
                Date current = dateArray[i];
                Date next = dateArray[i + 1];
                currentCalendar.setTime(current);
                nextCalendar.setTime(next);
                // Steps one day at a time from the current date until it reaches the next recorded
                // day. Days are compared with isSameDay, so time-of-day differences do not matter.
                while (true) {
                    currentCalendar.add(Calendar.DATE, 1);
                    if (DateUtils.isSameDay(currentCalendar, nextCalendar)) {
                        break;
                    }
                    date2WorkHour.put(currentCalendar.getTime(), BigDecimal.ZERO);
                }
                i++;
            }
        }
    }
}
