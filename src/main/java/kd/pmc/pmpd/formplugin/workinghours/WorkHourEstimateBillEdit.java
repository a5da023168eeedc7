/*
 * Drives the edit form of a work-hour estimate bill: on load it copies header fields from the
 * linked resource plan. It fills the estimate entry grid from an estimate template, and spreads
 * each industry row's hours over stages using a stage template's percentages. It keeps header
 * totals in step with the grid that matches the chosen work-hour type, and runs estimation through
 * WorkHourTemplateHelper and WorkHourEstimateHelper with options returned by a settings dialog.
 * Templates are picked through F7 lookups or a match-condition dialog. The conditions chosen in
 * that dialog are kept as JSON in the page cache, and later lookups on both template fields are
 * narrowed by them. Replacing a template that already had a value asks for confirmation first, and
 * the old id is carried through the dialog so it can be restored on cancel.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.pmc.pmpd.business.workhour.WorkHourEstimateHelper;
import kd.pmc.pmpd.business.workhour.WorkHourTemplateHelper;
import kd.pmc.pmpd.common.consts.WorkHourEstimateBillConsts;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.control.EntryGridHelper;
import kd.pmc.pmpd.common.model.EstimateContext;
import kd.pmc.pmpd.formplugin.utils.BillModelUtils;

/**
 * Also registered as an F7 listener so it can add filters to lookups on the two template fields
 * before the list opens.
 */
public class WorkHourEstimateBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String BAR_MATCH = "bar_match";//匹配条件
    private static final String BAR_ESTIMATION_SETTINGS = "bar_estimationsettings";//工时获取
    private static final String MATCH_CONDITION = "matchCondition";//匹配条件配置界面返回值标记
    /**
     * Page-cache key that holds the stage template id found by matching, set only between the two
     * setItemValueByID calls in matchConditionCallBack, so estimatedWorkHourChanged can tell
     * whether the current stage template is the matched one.
     */
    private static final String CACHEKEY_MATCH_STAGE_WORKHOUR_TEMPLATE_ID = "matchStageWorkHourTemplateId";
    /**
     * Clicking this panel or the one at STAND_INDUSTRY_HOURS toggles the visibility of its paired
     * panels: EST_PERIOD_HOURS with EST_INDUSTRY_HOURS_FLEX, and STAND_PERIOD_HOURS with
     * STAND_INDUSTRY_HOURS_FLEX.
     */
    private static final String EST_INDUSTRY_HOURS = "flexpanelap2";
    private static final String EST_INDUSTRY_HOURS_FLEX = "flexpanelap4";
    private static final String EST_PERIOD_HOURS = "flexpanelap1";
    private static final String STAND_INDUSTRY_HOURS = "flexpanelap";
    private static final String STAND_INDUSTRY_HOURS_FLEX = "flexpanelap5";
    private static final String STAND_PERIOD_HOURS ="flexpanelap3";


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Toolbar clicks reach itemClick, which opens the match-condition dialog or the estimation
        // settings dialog.
        this.addItemClickListeners("tbmain");
        // Each control is null-checked, so the listener is only attached when the field exists in
        // the layout.
        BasedataEdit estimatedWorkHour = this.getControl("estimate_workhour");
        if (estimatedWorkHour != null) {
            estimatedWorkHour.addBeforeF7SelectListener(this);
        }
        BasedataEdit stageWorkHour = this.getControl("stage_workhour");
        if (stageWorkHour != null) {
            stageWorkHour.addBeforeF7SelectListener(this);
        }
        // Panel clicks are handled in click, where they toggle the detail panels.
        Container est_industry_hours = this.getControl(EST_INDUSTRY_HOURS);
        if(est_industry_hours!=null)
        {
            est_industry_hours.addClickListener(this);
        }
        Container stand_industry_hours = this.getControl(STAND_INDUSTRY_HOURS);
        if(stand_industry_hours!=null)
        {
            stand_industry_hours.addClickListener(this);
        }

    }

    @Override
    public void afterLoadData(EventObject event) {
        this.initDataByResourcePlan();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        Boolean est_collapse=null;
        Boolean stand_collapse=null;
        if (EST_INDUSTRY_HOURS.equals(key)){

            // The stored setting is the visibility to apply now. The negation is saved afterwards,
            // so the next click flips it. Example: with no setting the value is false, so the
            // panels are hidden and true is stored; on the next click they are shown and false is
            // stored.
            String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "est_collapse");
            if (StringUtils.isNotBlank(setting)) {
                 est_collapse=SerializationUtils.fromJsonString(setting, Boolean.class);
            }
            // A missing or unparsable setting leaves the Boolean null, which is treated as false
            // (hide).
            if (ObjectUtils.isEmpty(est_collapse)) {
                est_collapse=false;
            }
            this.getView().setVisible(est_collapse, EST_PERIOD_HOURS);
            this.getView().setVisible(est_collapse, EST_INDUSTRY_HOURS_FLEX);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                    "est_collapse", SerializationUtils.toJsonString(!est_collapse));


        }
        if (STAND_INDUSTRY_HOURS .equals(key)){

            // Same toggle as above, kept under its own user setting so the two panel groups flip
            // independently.
            String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "stand_collapse");
            if (StringUtils.isNotBlank(setting)) {
                stand_collapse = SerializationUtils.fromJsonString(setting, Boolean.class);
            }
            if (ObjectUtils.isEmpty(stand_collapse)) {
                stand_collapse=false;
            }
            this.getView().setVisible(stand_collapse, STAND_PERIOD_HOURS);
            this.getView().setVisible(stand_collapse, STAND_INDUSTRY_HOURS_FLEX);
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(),
                    "stand_collapse", SerializationUtils.toJsonString(!stand_collapse));



        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Each bind resets both groups to expanded and visible and clears both toggle settings, so
        // the first click after a bind finds no setting and hides the panels.
        Container flexpanelap2 = this.getView()
                .getControl("flexpanelap2");
        flexpanelap2.setCollapse(false);
        this.getView().setVisible(true,"flexpanelap1");
        this.getView().setVisible(true,"flexpanelap4");
        Container flexpanelap = this.getView()
                .getControl("flexpanelap");
        flexpanelap.setCollapse(false);
        this.getView().setVisible(true,"flexpanelap3");
        this.getView().setVisible(true,"flexpanelap5");
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),"stand_collapse");
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),"est_collapse");


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Item keys not listed here are left to the base class.
        if (BAR_MATCH.equals(itemKey)) {
            this.showMatchConditionConfigForm();
        }else if(BAR_ESTIMATION_SETTINGS.equals(itemKey)) {
            this.showEstimationSettings();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // No result means there is nothing to check for success.
        if (operationResult == null) {
            return;
        }
        // 获取标准工时成功后刷新标准工时分录
        String operateKey = args.getOperateKey();
        // The standard-hour rows are reloaded only after a successful fetch, so the grid shows
        // what the operation wrote.
        if ("getstandardworkhour".equals(operateKey) && operationResult.isSuccess()) {
            IBillView billView = (IBillView) this.getView();
            BillModelUtils.reloadEntry(billView,"s_entryentity");
        }
    }

    private void showEstimationSettings() {
        // Opens a modal dialog. Its return map comes back to closedCallBack under the
        // BAR_ESTIMATION_SETTINGS action id and is passed to estimateWorkHoursBySettings.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmpd_estimation_settings");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BAR_ESTIMATION_SETTINGS));
        formShowParameter.setHasRight(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        String sourceMethod = beforeF7SelectEvent.getSourceMethod();
        List<QFilter> customFilters = beforeF7SelectEvent.getCustomQFilters();
        // The boolean picks which match-condition keys apply: true uses keys without "s_" for
        // estimate templates, false uses "s_" keys for stage templates.
        if ("estimate_workhour".equals(name)) {
            this.addFilters4WorkHourTemplate(sourceMethod,customFilters,true);
        } else if ("stage_workhour".equals(name)) {
            this.addFilters4WorkHourTemplate(sourceMethod,customFilters,false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = event.getChangeSet()[0];
        switch (name) {
            case "estimate_workhour":
                // Template changes go through workHourChanged, which may ask for confirmation
                // before the consumer rebuilds the entries.
                this.workHourChanged(name, changeData, data->this.estimatedWorkHourChanged(data));
                break;
            case "stage_workhour":
                this.workHourChanged(name, changeData, data->this.stageWorkHourChanged(data));
                break;
            case "workhourtype": {
                this.workHourTypeChanged(changeData);
                break;
            }
            // Editing either hour column of a row re-sums the header totals.
            // summaryEstimateWorkHour writes nothing unless the header work-hour type matches the
            // type passed.
            case "routineworkhour":
            case "nonroutineworkhour":
                this.summaryEstimateWorkHour("estimate", "entryentity", "routineworkhour", "nonroutineworkhour");
                break;
            case "s_routineworkhour":
            case "s_nonroutineworkhour":
                this.summaryEstimateWorkHour("standard", "s_entryentity", "s_routineworkhour", "s_nonroutineworkhour");
                break;
        }
    }

    private void workHourTypeChanged(ChangeData changeData) {
        // Switching the type recomputes header totals from the matching grid. Any other value
        // leaves the totals as they are.
        String workHourType = (String) changeData.getNewValue();
        if ("estimate".equals(workHourType)) {
            this.summaryEstimateWorkHour(workHourType, "entryentity", "routineworkhour", "nonroutineworkhour");
        } else if ("standard".equals(workHourType)) {
            this.summaryEstimateWorkHour(workHourType, "s_entryentity", "s_routineworkhour", "s_nonroutineworkhour");
        }
    }

    private void workHourChanged(String name, ChangeData changeData, Consumer<ChangeData> consumer) {
        // A first selection (old value null) is applied at once. Replacing an existing template
        // opens a confirm dialog. Its callback id is the field name and its custom value is the
        // old primary key as a string, which workhourConfirmCallBack parses to restore the field
        // on cancel.
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        if (oldValue == null) {
            consumer.accept(changeData);
        }else{
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("更改“%s”将清空工时数据","WorkHourEstimateBillEdit_11","mmc-pmpd-formplugin"),
                            LocaleStringHelper.getPropertyDisplayName(this.getModel().getDataEntityType(), name))
                            + "\r\n"
                            + ResManager.loadKDString("确定要更改吗？","WorkHourEstimateBillEdit_12","mmc-pmpd-formplugin"),
                    "",
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener(name, this), null,
                    String.valueOf(oldValue.getPkValue()));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The callback id equals the field name passed to ConfirmCallBackListener in
        // workHourChanged.
        if ("estimate_workhour".equals(callBackId)) {
            this.workhourConfirmCallBack(event, callBackId, data->this.estimatedWorkHourChanged(data));
        } else if ("stage_workhour".equals(callBackId)) {
            this.workhourConfirmCallBack(event, callBackId, data->this.stageWorkHourChanged(data));
        }
    }

    private void workhourConfirmCallBack(MessageBoxClosedEvent event, String callBackId, Consumer<ChangeData> consumer) {
        // On cancel the model already holds the new template, so the old id is written back. This
        // happens inside beginInit/endInit so it counts as initialization rather than a user edit,
        // and updateView then refreshes the field on screen.
        if (event.getResult() == MessageBoxResult.Cancel) {
            Long originalId = Long.parseLong(event.getCustomVaule());
            this.getModel().beginInit();
            this.getModel().setValue(callBackId, originalId);
            this.getModel().endInit();
            this.getView().updateView(callBackId);
        } else {
            DynamicObject workhour = (DynamicObject) this.getModel().getValue(callBackId);
            // The rebuilt ChangeData has row index -1 and old value 0, not null. For the stage
            // field this makes stageWorkHourChanged treat the change as a replacement and clear
            // the existing estimate stage rows first.
            ChangeData changeData = new ChangeData(-1, this.getModel().getDataEntity(), 0, workhour);
            consumer.accept(changeData);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (MATCH_CONDITION.equals(actionId)) {
            // Closing a dialog without returning a map does nothing.
            if (returnData == null || !(returnData instanceof Map)) {
                return;
            }
            // The match dialog is expected to return field keys mapped to Boolean flags.
            // addFilters uses only the keys set to true.
            this.matchConditionCallBack((Map<String, Boolean>) returnData);
        }
        else if (BAR_ESTIMATION_SETTINGS.equals(actionId)) {
            if (returnData == null || !(returnData instanceof Map)) {
                return;
            }
            Map<String, Object> returnMap = (Map) returnData;
            this.estimateWorkHoursBySettings(returnMap);
        }

    }

    private void estimateWorkHoursBySettings(Map<String, Object> settingsMap) {
        // Missing keys fall back to method "stage" and to running both the estimate and the
        // standard calculation.
        String method = (String) settingsMap.getOrDefault("method", "stage");
        boolean estimate = (boolean) settingsMap.getOrDefault("estimate", true);
        boolean standard = (boolean) settingsMap.getOrDefault("standard", true);
        this.estimateWorkHours(method, estimate, standard);
    }

    /*
     * @description 基础档案信息按检查计划带出
     */
    private void initDataByResourcePlan() {
        // A value of 0 means no resource plan is linked, so nothing is copied.
        long resourcePlanId = (Long) this.getModel().getValue("resourceplanid");
        if (resourcePlanId == 0L) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", resourcePlanId)};
        // At most one row is read. The columns are then read by position, so the select list order
        // must match the indexes used below.
        try (DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(),
                "pmpd_resourceplan",
                "customer, model, fixlevel, fixlevel.checklevel, workscope, workrepaircycle, repaircycleday,fixmodel",
                filters, null, 1)) {
            if (dataSet.isEmpty()) {
                return;
            }
            Row row = dataSet.next();
            // The header values are written by column position: customer, model, fix level, check
            // level, work scope, repair cycle and repair-cycle days.
            this.getModel().setValue("customer", row.getLong(0));
            this.getModel().setValue("equipmenttype", row.getLong(1));
            this.getModel().setValue("checktype", row.getLong(2));
            this.getModel().setValue("checklevel", row.getLong(3));
            this.getModel().setValue("workscope", row.getLong(4));
            this.getModel().setValue("workrepaircycle", row.getBigDecimal(5));
            this.getModel().setValue("trt", row.getBigDecimal(6));
            this.getModel().setValue("equipmenttype",row.getLong(7));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Runs after the base handler so the fields filled automatically are no longer marked as
        // edited when the close check looks at them.
        this.clearDirtyFlag();
    }

    /*
     * @description 清除某些字段的脏标记，避免在关闭界面时弹出“单据修改了，是否保存？”对话框
     */
    private void clearDirtyFlag() {
        // The true argument requests the entity together with its entry data, which
        // clearEntryEntityDirtyFlag walks.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.clearHeaderDirtyFlag(dataEntity);
        this.clearEntryEntityDirtyFlag(dataEntity);
    }

    /*
     * @description 清除头字段的脏标记
     */
    private void clearHeaderDirtyFlag(DynamicObject dataEntity) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType()
                .getProperties();
        // Names are looked up in the bill type. A name the type does not define is skipped instead
        // of failing.
        for (String emptyFieldName : this.getEmptyFieldNames()) {
            IDataEntityProperty property = properties.get(emptyFieldName);
            if (property == null) {
                continue;
            }
            // Resets the business-changed bit for that property's ordinal, so the field no longer
            // counts as edited.
            dataEntityState.setBizChanged(property.getOrdinal(), false);
        }
    }

    /*
     * @description 需要清除脏标记的头字段
     */
    private List<String> getEmptyFieldNames() {
        // These are the header fields written by initDataByResourcePlan, plus the plan reference
        // itself. Base-data fields are listed under their "_id" names.
        return Lists.newArrayList("resourceplanid", "customer_id",
                "equipmenttype_id", "checktype_id", "checklevel_id",
                "workscope_id", "workrepaircycle", "trt");
    }

    /*
     * @description 清除分录中某些字段的脏标记，避免在关闭界面时弹出“单据修改了，是否保存？”对话框
     */
    private void clearEntryEntityDirtyFlag(DynamicObject dataEntity) {
        // Only s_stage_industry in each standard row's stage subentries is reset. Other fields
        // keep their dirty state.
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("s_entryentity");
        for (DynamicObject dynamicObject : collection) {
            DynamicObjectCollection stageCollection = dynamicObject.getDynamicObjectCollection("s_subentryentity_stage");
            DynamicObjectType dynamicObjectType = stageCollection.getDynamicObjectType();
            DynamicProperty property = dynamicObjectType.getProperty("s_stage_industry");
            // The loop breaks rather than continues: all rows of this entry share the subentry
            // type, so if the field is missing for one row it is missing for all.
            if (property == null) {
                break;
            }
            int ordinal = property.getOrdinal();
            for (DynamicObject stageWorkHourEntry : stageCollection) {
                stageWorkHourEntry.getDataEntityState().setBizChanged(ordinal, false);
            }
        }
    }

    /*
     * @description 匹配条件页签回调
     */
    private void matchConditionCallBack(Map<String, Boolean> returnMap) {
        // Both filter builders save the chosen conditions in the page cache, so later F7 lookups
        // on either template field apply the same conditions.
        QFilter[] filterArray = this.buildEstiFilters(returnMap);
        // Each query is limited to one key, so at most one template of each kind is used.
        List<Object> estimatedWorkHourTemplateIds = QueryServiceHelper.queryPrimaryKeys("pmpd_estimate_workhour",
                filterArray, null, 1);
        QFilter[] filterArray2 = this.buildStageFilters(returnMap);
        List<Object> stageWorkHourTemplateIds = QueryServiceHelper.queryPrimaryKeys("pmpd_stage_workhour",
                filterArray2, null, 1);


        // When both are found, the stage id is cached while the estimate template is set. Example:
        // the current stage template is X and the match gives Y. Setting the estimate sees cache Y
        // ≠ X and skips rebuilding stage rows from X, and setting the stage field to Y then
        // rebuilds them. If X equals Y, the rebuild happens during the estimate change.
        if (!estimatedWorkHourTemplateIds.isEmpty()) {
            if (stageWorkHourTemplateIds.isEmpty()) {
                this.getModel().setItemValueByID("estimate_workhour", estimatedWorkHourTemplateIds.get(0));
            } else {
                Object stageWorkHourTemplateId = stageWorkHourTemplateIds.get(0);
                this.getPageCache().put(CACHEKEY_MATCH_STAGE_WORKHOUR_TEMPLATE_ID, String.valueOf(stageWorkHourTemplateId));
                this.getModel().setItemValueByID("estimate_workhour", estimatedWorkHourTemplateIds.get(0));
                this.getPageCache().remove(CACHEKEY_MATCH_STAGE_WORKHOUR_TEMPLATE_ID);
                this.getModel().setItemValueByID("stage_workhour", stageWorkHourTemplateId);
            }
        } else {
            if (!stageWorkHourTemplateIds.isEmpty()) {
                this.getModel().setItemValueByID("stage_workhour", stageWorkHourTemplateIds.get(0));
            }
        }
    }

    private QFilter[] buildStageFilters(Map<String, Boolean> returnMap) {
        // Stage templates match on "s_"-prefixed keys with the prefix removed. They must also have
        // sourcebillid 0, status 'C', enable '1', and pass the base-data filter for the bill's
        // organization.
        this.getPageCache().put(MATCH_CONDITION, SerializationUtils.toJsonString(returnMap));

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourcebillid", "=", 0));
        this.addFilters(filters,returnMap,false);
        filters.add(new QFilter("status", "=", 'C'));
        filters.add(new QFilter("enable", "=", '1'));
        // The organization must be set, because the value is unboxed to a primitive long.
        long orgId = (long) this.getModel().getValue("org_id");
        filters.add(BaseDataServiceHelper.getBaseDataFilter("pmpd_stage_workhour", orgId));
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        return filterArray;
    }

    private QFilter[] buildEstiFilters(Map<String, Boolean> returnMap) {
        // Same base filters as buildStageFilters, but the estimate template is matched on keys
        // without the "s_" prefix.
        this.getPageCache().put(MATCH_CONDITION, SerializationUtils.toJsonString(returnMap));

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourcebillid", "=", 0));
        this.addFilters(filters,returnMap,true);
        filters.add(new QFilter("status", "=", 'C'));
        filters.add(new QFilter("enable", "=", '1'));
        long orgId = (long) this.getModel().getValue("org_id");
        filters.add(BaseDataServiceHelper.getBaseDataFilter("pmpd_estimate_workhour", orgId));
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        return filterArray;
    }


    /*
     * @description 阶段工时模板改变回调
     */
    private void stageWorkHourChanged(ChangeData changeData) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection standardIndustryWorkHourEntryEntity = this.getModel().getEntryEntity("s_entryentity");
        // With both industry grids empty there are no parent rows to hold stage rows.
        if (entryEntity.isEmpty() && standardIndustryWorkHourEntryEntity.isEmpty()) {
            return;
        }

        Object newValue = changeData.getNewValue();
        // Clearing the template removes stage, daily and summary rows from both tabs.
        if (newValue == null) {
            this.deleteStageWorkHourEntryData(entryEntity.size(), standardIndustryWorkHourEntryEntity.size());
            return;
        }

        // A null old value means the estimate stage rows were already cleared by the caller, as
        // happens when estimatedWorkHourChanged calls this. The standard stage rows are always
        // deleted before they are re-added below.
        if (changeData.getOldValue() != null) {
            this.deleteStageWorkHourEntryData4Estimate(entryEntity.size());
        }
        DynamicObject stageWorkHourTemplate = (DynamicObject) newValue;
        // Each template row carries a subentryentity of stage splits keyed by industry. These
        // splits are applied to grid rows with the same industry.
        DynamicObjectCollection collection = stageWorkHourTemplate.getDynamicObjectCollection("entryentity");
        if (collection.isEmpty()) {
            return;
        }

        this.addStageEntryData4Estimate(entryEntity, collection);
        this.deleteStageWorkHourEntryData4Standard(standardIndustryWorkHourEntryEntity.size());
        this.addStageEntryData4Standard(standardIndustryWorkHourEntryEntity, collection);
    }

    private void deleteStageWorkHourEntryData(int estimatedRowCount, int standardRowCount) {
        this.deleteStageWorkHourEntryData4Estimate(estimatedRowCount);
        this.deleteStageWorkHourEntryData4Standard(standardRowCount);
    }

    private void addStageEntryData4Standard(DynamicObjectCollection entryEntity, DynamicObjectCollection industryWorkHourEntryCollection) {
        if (entryEntity.isEmpty()) {
            return;
        }
        // 缓存该行业下的阶段工时
        Map<Long, List<List<Object>>> industryId2StageCollection = Maps.newHashMapWithExpectedSize(industryWorkHourEntryCollection.size());
        for (DynamicObject industryWorkHourEntry : industryWorkHourEntryCollection) {
            DynamicObjectCollection collection = industryWorkHourEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject dynamicObject : collection) {
                List<List<Object>> values = industryId2StageCollection.computeIfAbsent(dynamicObject.getLong("stage_industry_id"), k -> new ArrayList<>(10));
                values.add(Lists.newArrayList(dynamicObject.getLong("stage_industry_id"), dynamicObject.getInt("stage_stage"), dynamicObject.getBigDecimal("stage_percentage")));
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The bulk inserts are wrapped in beginInit/endInit so they are applied as initialization.
        model.beginInit();
        int entryEntitySize = entryEntity.size();
        for (int i = 0; i < entryEntitySize; i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // 根据分录中行业找到对应的阶段工时
            List<List<Object>> values = industryId2StageCollection.get(dynamicObject.getLong("s_industry_id"));
            // Standard rows whose industry has no stage split are left without stage rows.
            if (values == null || values.isEmpty()) {
                continue;
            }
            // Subentry rows are created under the current parent row, so the parent index is set
            // before each batch.
            model.setEntryCurrentRowIndex("s_entryentity", i);
            TableValueSetter tvs = new TableValueSetter("s_stage_industry", "s_stage_stage", "s_stage_percentage");
            for (List<Object> value : values) {
                tvs.addRow(value.toArray());
            }
            model.batchCreateNewEntryRow("s_subentryentity_stage", tvs);
        }
        model.endInit();
        EntryGrid entryGrid = this.getControl("s_entryentity");
        // Selecting row 0 and refreshing the subentry grid makes the visible stage rows those of
        // the first parent row.
        entryGrid.selectRows(0);
        this.getView().updateView("s_subentryentity_stage");
    }

    private void addStageEntryData4Estimate(DynamicObjectCollection entryEntity, DynamicObjectCollection collection) {
        if (entryEntity.isEmpty()) {
            return;
        }
        // 缓存该行业下的阶段工时
        Map<Long, List<List<Object>>> industry2Values = Maps.newHashMapWithExpectedSize(collection.size());
        for (DynamicObject dynamicObject : collection) {
            DynamicObjectCollection subCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryEntity : subCollection) {
                long industryId = subEntryEntity.getLong("stage_industry_id");
                // 依次为：阶段、一级行业、二级行业、占比
                List<Object> value = Lists.newArrayListWithExpectedSize(7);
                value.add(subEntryEntity.get("stage_stage"));
                value.add(subEntryEntity.get("stage_industryone_id"));
                value.add(subEntryEntity.get("stage_industry_id"));
                value.add(subEntryEntity.get("stage_percentage"));
                List<List<Object>> values = industry2Values.computeIfAbsent(industryId, k -> new ArrayList<>());
                values.add(value);
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            long industryId = dynamicObject.getLong("industry_id");
            List<List<Object>> values = industry2Values.get(industryId);
            // Rows whose industry has no stage split get no stage rows.
            if (values == null) {
                continue;
            }
            BigDecimal routineWorkHour = dynamicObject.getBigDecimal("routineworkhour");
            BigDecimal nonRoutineWorkHour = dynamicObject.getBigDecimal("nonroutineworkhour");
            BigDecimal totalHours = dynamicObject.getBigDecimal("totalhours");
            model.setEntryCurrentRowIndex("entryentity", i);
            TableValueSetter tvs = new TableValueSetter(WorkHourEstimateBillConsts.STAGE_SUBENTRY_FIELDS.toArray(new String[0]));
            for (List<Object> value : values) {
                // The percentage is the last of the four cached items. It multiplies each hour
                // directly, with no division by 100. Example: routine 100, non-routine 40, total
                // 140 and percentage 0.25 give 25, 10 and 35.
                BigDecimal percentage = (BigDecimal) value.get(value.size() - 1);
                // The cached list is copied before the hours are appended, because the same list
                // is reused for every parent row with that industry.
                List<Object> row = new ArrayList<>(value);
                row.add(routineWorkHour.multiply(percentage));
                row.add(nonRoutineWorkHour.multiply(percentage));
                row.add(totalHours.multiply(percentage));
                tvs.addRow(row.toArray());
            }
            model.batchCreateNewEntryRow("subentryentity_stage", tvs);
        }

        model.endInit();
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.selectRows(0);
        this.getView().updateView("subentryentity_stage");
    }

    private void deleteStageWorkHourEntryData4Estimate(int rowCount) {
        // The summary entry is cleared once. Then each parent row is made current in turn so its
        // stage and daily subentries can be removed. A row count of 0 clears only the summary.
        this.getModel().deleteEntryData("entryentity_summary");
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setEntryCurrentRowIndex("entryentity", i);
            this.getModel().deleteEntryData("subentryentity_stage");
            this.getModel().deleteEntryData("subentryentity_daily");
        }
    }

    private void deleteStageWorkHourEntryData4Standard(int rowCount) {
        this.getModel().deleteEntryData("s_entryentity_summary");
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setEntryCurrentRowIndex("s_entryentity", i);
            this.getModel().deleteEntryData("s_subentryentity_stage");
            this.getModel().deleteEntryData("s_subentryentity_daily");
        }
    }

    private void deleteAllWorkHourEntryData4Estimate() {
        // Subentries go first, because deleting them needs the parent rows to select. The parent
        // rows are removed afterwards.
        this.deleteStageWorkHourEntryData4Estimate(this.getModel().getEntryRowCount("entryentity"));
        this.getModel().deleteEntryData("entryentity");
    }

    private void estimatedWorkHourChanged(ChangeData changeData) {
        // Header totals are zeroed (only in estimate mode) and every estimate row is removed, even
        // when the new template is null or has no rows.
        this.clearEstimateWorkHour();
        this.deleteAllWorkHourEntryData4Estimate();
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        DynamicObject estimatedWorkHourTemplate = (DynamicObject) newValue;
        DynamicObjectCollection collection = estimatedWorkHourTemplate.getDynamicObjectCollection("entryentity");
        if (collection.isEmpty()) {
            return;
        }
        // 按行业排序分录行
        WorkHourTemplateHelper.sortByIndustry(collection);
        TableValueSetter tvs = new TableValueSetter(WorkHourEstimateBillConsts.ENTRY_FIELDS.toArray(new String[0]));
        for (DynamicObject dynamicObject : collection) {
            tvs.addRow(new Object[]{
                    dynamicObject.get("industryone_id"),
                    dynamicObject.get("industry_id"),
                    dynamicObject.get("routinestatisticalhour"),
                    dynamicObject.get("nonroutinestatisticalhour"),
                    dynamicObject.get("routineworkhour"),
                    dynamicObject.get("nonroutineworkhour"),
                    dynamicObject.get("totalhours")
            });
        }
        EntryGridHelper.batchCreateNewEntryRow(this.getView(), "entryentity", tvs);
        this.summaryEstimateWorkHour("estimate", "entryentity", "routineworkhour", "nonroutineworkhour");

        // Newly created industry rows have no stage rows yet, so an already chosen stage template
        // is applied again. During matching this is skipped when the cached matched id differs
        // from the current template.
        DynamicObject stageWorkHourTemplate = (DynamicObject) this.getModel().getValue("stage_workhour");
        if (stageWorkHourTemplate != null) {
            String matchStageWorkHourTemplateId = this.getPageCache().get(CACHEKEY_MATCH_STAGE_WORKHOUR_TEMPLATE_ID);
            if (StringUtils.isEmpty(matchStageWorkHourTemplateId) || matchStageWorkHourTemplateId.equals(stageWorkHourTemplate.getString("id"))) {
                // Passing a null old value stops stageWorkHourChanged from deleting estimate stage
                // rows again. The standard stage rows are still rebuilt.
                changeData = new ChangeData(-1, changeData.getDataEntity(), null, stageWorkHourTemplate);
                this.stageWorkHourChanged(changeData);
            }
        }
    }

    /**
     * Only conditions flagged true are applied. Each filter compares the template field with the
     * bill's model value under the same key, so the keys must be model property names.
     */
    private void addFilters(List<QFilter> filters,Map<String,Boolean> matchConditionMap,boolean isest) {
        if (isest){
            for (Map.Entry<String, Boolean> entry : matchConditionMap.entrySet()) {
                if (entry.getValue()) {
                    String key = entry.getKey();
                    // Estimate templates ignore every key containing "s_". The stage branch below
                    // keeps only those keys and drops the first two characters, so "s_customer_id"
                    // becomes "customer_id".
                    if(key.contains("s_")){
                        continue;
                    }
                    if(key.equals("customer_id"))
                    {
                        // The customer condition also accepts templates whose customer is 0 or
                        // null, so templates without a customer still match any bill.
                        QFilter cusfilter = new QFilter(key, "=", this.getModel().getValue(key));
                        cusfilter.or(new QFilter(key, "=", 0L));
                        cusfilter.or(new QFilter(key, "is null", 0L));
                        filters.add(cusfilter);
                    }
                    else
                        filters.add(new QFilter(key, "=", this.getModel().getValue(key)));

                }
            }
        }
        else{
            for (Map.Entry<String, Boolean> entry : matchConditionMap.entrySet()) {
                if (entry.getValue()) {
                    String key = entry.getKey();
                    if(!key.contains("s_")){
                        continue;
                    }
                    key=key.substring(2,key.length());
                    if(key.equals("customer_id")) {
                        QFilter cusfilter = new QFilter(key, "=", this.getModel().getValue(key));
                        cusfilter.or(new QFilter(key, "=", 0L));
                        cusfilter.or(new QFilter(key, "is null", 0L));
                        filters.add(cusfilter);
                    }
                    else
                        filters.add(new QFilter(key, "=", this.getModel().getValue(key)));
                }
            }
        }

    }

    private void estimateWorkHours(String method, boolean estimate, boolean standard) {
        DynamicObject stageWorkHour = (DynamicObject) this.getModel().getValue("stage_workhour");
        // The stage count comes from the stage template when one is set, otherwise from the header
        // field. A value of 0 counts as missing.
        int stage = stageWorkHour == null ? (int) this.getModel().getValue("stage") : stageWorkHour.getInt("stage");
        if (stage == 0) {
            this.getView().showTipNotification(LocaleStringHelper.buildEmptyFieldValueMsg(this.getModel().getDataEntityType(), "stage"));
            return;
        }

        long resourcePlanId = (long) this.getModel().getValue("resourceplanid");
        if (resourcePlanId == 0L) {
            this.getView().showTipNotification(LocaleStringHelper.buildEmptyFieldValueMsg(this.getModel().getDataEntityType(), "resourceplan"));
            return;
        }
        // Returns the plan's start time and repair cycle. Both are required.
        Tuple<Date, BigDecimal> tuple = WorkHourTemplateHelper.getResourcePlanInfo(resourcePlanId);
        Date startTime = tuple.item1;
        if (startTime == null) {
            this.getView().showTipNotification(LocaleStringHelper.buildEmptyQueryResultMsg("pmpd_resourceplan", "preapproachtime"));
            return;
        }

        BigDecimal trt = tuple.item2;
        if (trt.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(LocaleStringHelper.buildEmptyQueryResultMsg("pmpd_resourceplan","workrepaircycle"));
            return;
        }

        // The cycle is truncated before comparing. Example: a cycle of 3.9 becomes 3, so a stage
        // count of 4 is rejected.
        if (trt.intValue() < stage) {
            MainEntityType dataEntityType = (MainEntityType) this.getModel().getDataEntityType();
            this.getView()
                    .showTipNotification(
                            String.format(
                                    ResManager.loadKDString("“%1$s”需大于等于“%2$s”。","WorkHourEstimateBillEdit_16","mmc-pmpd-formplugin"),
                                    LocaleStringHelper.getPropertyDisplayName(dataEntityType, "trt"),
                                    LocaleStringHelper.getPropertyDisplayName(dataEntityType, "stage")));
            return;
        }

        String errorMsg = null;
        // The finally block removes the estimate context even when the empty-grid check returns
        // early or a helper throws.
        try {
            EstimateContext estimateContext = EstimateContext.get();
            WorkHourTemplateHelper.resetContext(estimateContext, startTime, trt, stageWorkHour, this.getModel().getDataEntity());
            DynamicObject workHourEstimateBill = this.getModel().getDataEntity(true);
            if (estimate) {
                DynamicObjectCollection industryWokrHourEntryCollection = this.getModel().getEntryEntity("entryentity");
                // An empty estimate grid stops the whole run, so the standard calculation and the
                // result notification are skipped.
                if (industryWokrHourEntryCollection.isEmpty()) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("“估算工时”页签下的“%s”数据为空。","WorkHourEstimateBillEdit_19","mmc-pmpd-formplugin"),
                            LocaleStringHelper.getEntityDisplayName(
                                    industryWokrHourEntryCollection.getDynamicObjectType())));
                    return;
                }
                estimateContext.initEstimateContext();
                WorkHourEstimateHelper.estimateWorkHour(true, workHourEstimateBill, null);
            }
            if (standard) {
                DynamicObjectCollection industryWokrHourEntryCollection = this.getModel().getEntryEntity("s_entryentity");
                // An empty standard grid does not stop the run. The message is kept for
                // afterEstimatedWorkHours, and standard is set to false so its views are not
                // refreshed.
                if (industryWokrHourEntryCollection.isEmpty()) {
                    errorMsg = String.format(ResManager.loadKDString("“标准工时”页签下的“%s”数据为空，请先获取标准工时。","WorkHourEstimateBillEdit_20","mmc-pmpd-formplugin"),
                            LocaleStringHelper.getEntityDisplayName(industryWokrHourEntryCollection.getDynamicObjectType()));
                    standard = false;
                } else {
                    estimateContext.initStandardContext();
                    WorkHourEstimateHelper.estimateWorkHour(false, workHourEstimateBill, null);
                }
            }
        } finally {
            EstimateContext.remove();
        }

        this.afterEstimatedWorkHours(estimate, standard,errorMsg);
    }

    private void afterEstimatedWorkHours(boolean estimate, boolean standard,String errorMsg) {
        // Syncs the model cache with the data the helpers wrote into the entity before the grids
        // are refreshed.
        this.getModel().updateCache();
        if (estimate) {
            this.getView().updateView("subentryentity_daily");
            this.getView().updateView("entryentity_summary");
        }
        if (standard) {
            this.getView().updateView("s_subentryentity_daily");
            this.getView().updateView("s_entryentity_summary");
        }

        // On success a bill with status "B" is saved straight away through the save operation.
        if(errorMsg==null)
        {
            this.getView()
                    .showSuccessNotification(
                            ResManager.loadKDString("工时估算完成。","WorkHourEstimateBillEdit_5","mmc-pmpd-formplugin"));

            String billStatus = (String) this.getModel().getValue("billstatus");
            if ("B".equals(billStatus)) {
                SaveServiceHelper.saveOperate("pmpd_hour_estimate", new DynamicObject[]{this.getModel().getDataEntity(true)},
                        OperateOption.create());
            }
        }
        else
        { String title="";
            // The title reports the estimate part as successful only if it was run. Example:
            // estimate true and standard grid empty gives "estimate succeeded, standard failed".
            // Estimate false gives only the failure part.
            if(estimate)
                title=String.format(
                        ResManager.loadKDString("“%1$s”计算成功%2$s","WorkHourEstimateBillEdit_25","mmc-pmpd-formplugin"),
                        ResManager.loadKDString("估算工时","WorkHourEstimateBillEdit_26","mmc-pmpd-formplugin"),"，");
            title =title+ String.format(
                    ResManager.loadKDString("“%s”计算失败","WorkHourEstimateBillEdit_27","mmc-pmpd-formplugin"),
                    ResManager.loadKDString("标准工时","WorkHourEstimateBillEdit_28","mmc-pmpd-formplugin"));

            this.getView().showMessage(title,errorMsg,MessageTypes.Default);
        }
    }

    private void showMatchConditionConfigForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the match dialog modally. Its result returns through closedCallBack under
        // MATCH_CONDITION.
        formShowParameter.setFormId("pmpd_match_condition");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, MATCH_CONDITION));
        this.getView().showForm(formShowParameter);
    }

    private void addFilters4WorkHourTemplate(String sourceMethod, List<QFilter> customFilters,boolean isest) {
        // The sourcebillid filter is added only for the quick lookup list. The match conditions
        // below apply to both kinds of lookup.
        if ("getLookUpList".equals(sourceMethod)) {
            customFilters.add(new QFilter("sourcebillid", "=", 0));
        }

        String matchConditionStr = this.getPageCache().get(MATCH_CONDITION);
        // The conditions are applied only after a match has been chosen in this page session,
        // because they are read from the page cache.
        if (StringUtils.isEmpty(matchConditionStr)) {
            return;
        }

        Map<String, Boolean> matchConditionMap = (Map) SerializationUtils.fromJsonString(matchConditionStr, HashMap.class);
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(matchConditionMap.size());
        this.addFilters(filters,matchConditionMap,isest);
        customFilters.addAll(filters);
    }

    protected void summaryEstimateWorkHour(String workHourType, String entryKey, String routineWorkHourKey, String nonRoutineWorkHourKey) {
        // Header totals follow only the grid that matches the header work-hour type. Example: rows
        // (10, 2) and (5, 3) give routine 15, non-routine 5 and total 20.
        if (workHourType.equals(this.getModel().getValue("workhourtype"))) {
            BigDecimal totalRoutineWorkHour = BigDecimal.ZERO;
            BigDecimal totalNonRoutineWorkHour = BigDecimal.ZERO;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);

            for (DynamicObject dynamicObject : entryEntity) {
                BigDecimal routineWorkhour = dynamicObject.getBigDecimal(routineWorkHourKey);
                BigDecimal nonroutineWorkhour = dynamicObject.getBigDecimal(nonRoutineWorkHourKey);
                totalRoutineWorkHour = totalRoutineWorkHour.add(routineWorkhour);
                totalNonRoutineWorkHour = totalNonRoutineWorkHour.add(nonroutineWorkhour);
            }

            this.setEstimateWorkHour(totalRoutineWorkHour, totalNonRoutineWorkHour);
        }

    }

    private void clearEstimateWorkHour() {
        // Totals are left alone while the standard type is shown, because in that mode they come
        // from the standard grid.
        if ("estimate".equals(this.getModel().getValue("workhourtype"))) {
            this.getModel().setValue("totalroutworkhour", BigDecimal.ZERO);
            this.getModel().setValue("totalnoroutworkhour", BigDecimal.ZERO);
            this.getModel().setValue("totalestimateworkhour", BigDecimal.ZERO);
        }

    }

    private void setEstimateWorkHour(BigDecimal totalRoutineWorkHour, BigDecimal totalNonRoutineWorkHour) {
        this.getModel().setValue("totalroutworkhour", totalRoutineWorkHour);
        this.getModel().setValue("totalnoroutworkhour", totalNonRoutineWorkHour);
        // The estimate total is the sum of the routine and non-routine totals.
        this.getModel().setValue("totalestimateworkhour", totalRoutineWorkHour.add(totalNonRoutineWorkHour));
    }
}
