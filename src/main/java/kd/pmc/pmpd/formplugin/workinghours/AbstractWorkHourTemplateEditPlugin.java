/*
 * Base edit-form plugin for work-hour template bills. It fills the similar-project list, either
 * from a scheme lookup service or from a returned selection. It opens an algorithm picker whose
 * chosen key picks a calculation strategy, which subclasses apply through calculate. It also keeps
 * the effective and expiration dates in order. Auditing a bill in status D passes the bill id
 * through the operation option to afterDoOperation, which runs the post-audit helper and restores
 * status D if that fails. Two page-cache flags are shared: tag, which stops the scheme and project
 * fields from clearing each other, and refreshList, which makes closing refresh the parent list.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.workhour.WorkHourTemplateHelper;
import kd.pmc.pmpd.common.bigtask.BigTaskHelper;
import kd.pmc.pmpd.common.helper.DateTimeCheckHelper;
import kd.pmc.pmpd.formplugin.workinghours.strategy.ICalculateStrategy;

public abstract class AbstractWorkHourTemplateEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String SIMILAR_PROJECT = "similarProject";

    private static final String BAR_PROJECT = "bar_project";

    protected static final String BAR_CALCULATE = "bar_calculate";

    private static final String BAR_VIEW_HISTORY = "bar_viewhistory";

    private static final String OP_CHANGE = "change";

    private static final String OP_AUDIT = "audit";

    private static final String CALLBACKID_CALCULATE = "calculate";

    /**
     * Same text as OP_CHANGE, but this one is compared with close-callback action ids, not with
     * operation keys.
     */
    private static final String CALLBACKID_CHANGE = "change";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on toolbar tbmain reach itemClick. When the industry field is on the form, its F7
        // lookups are routed to beforeF7Select.
        addItemClickListeners("tbmain");
        BasedataEdit industryEdit = this.getControl("industry");
        if (industryEdit != null) {
            industryEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets the expiration date's earliest selectable day when the bill loads, because
        // propertyChanged only covers later edits.
        Date effectiveDate = (Date) this.getModel().getValue("effectivedate");
        if (effectiveDate != null) {
            this.setMinDate(effectiveDate);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("industry".equals(beforeF7SelectEvent.getProperty().getName())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // With no entry rows there is nothing to exclude, so no filter is added.
            if (entryEntity.isEmpty()) {
                return;
            }
            // Every industry already used by an entry row is filtered out of the lookup, so the
            // same industry cannot be picked for two rows.
            Set<Long> existedIndustryIds = entryEntity.stream().map(dynamicObject -> dynamicObject.getLong("industry_id")).collect(Collectors.toSet());
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("id", "not in", existedIndustryIds));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_PROJECT.equals(itemKey)) {
            DynamicObject obj = getModel().getDataEntity(true);
            // The bill is saved first because getSimilarProject finds its id by querying the
            // stored record by number. If the save fails, the user is told to fill in the required
            // fields.
            OperationResult saveResult = SaveServiceHelper.saveOperate(getModel().getDataEntityType().getName(), new DynamicObject[]{obj}, OperateOption.create());
            if (saveResult.isSuccess()) {
                if (this.getModel().getValue("similarprojectscheme") != null) {
                    getSimilarProject();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("相似项目方案为空，请先选择相似项目方案。", "AbstractWorkHourTemplateEditPlugin_5", "mmc-pmpd-formplugin", new Object[0]));
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先录入必录字段。", "", "mmc-pmpd-formplugin", new Object[0]));
            }
        } else if (BAR_CALCULATE.equals(itemKey)) {
            this.showAlgorithmConfigForm();
        } else if (BAR_VIEW_HISTORY.equals(itemKey)) {
            this.showHistory();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OP_AUDIT.equals(formOperate.getOperateKey())) {
            String status = (String) this.getModel().getValue("status");
            // Only a bill in status D records its id in the option variable enableIds.
            // afterDoOperation reads it back and skips the post-audit step when it is empty.
            if ("D".equals(status)) {
                formOperate.getOption().setVariableValue("enableIds", String.valueOf(this.getModel().getValue("id")));
            }
        } else{
            // All non-audit operations arrive here, but only Save and Submit set tempsourcetype:
            // 'A' when any similar project is set, 'B' otherwise.
            if ((args.getSource() instanceof Save || args.getSource() instanceof Submit)) {
                if (((DynamicObjectCollection) getModel().getValue("similarproject")).size()!=0){
                    getModel().setValue("tempsourcetype", 'A');
                }else {
                    getModel().setValue("tempsourcetype", 'B');
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (OP_CHANGE.equals(operateKey) && operationResult.isSuccess()) {
            // After a successful change the form goes back to edit mode, and refreshList tells
            // beforeClosed to refresh the parent list.
            this.getView().setStatus(OperationStatus.EDIT);
            this.getPageCache().put("refreshList", "1");
        }else if (OP_AUDIT.equals(operateKey) && operationResult.isSuccess()) {
            FormOperate formOperate = (FormOperate) args.getSource();
            // 根据是否有ids判断是否需要重新启用模板
            OperateOption option = formOperate.getOption();
            String enableIdStr = option.getVariableValue("enableIds", "");
            if (StringUtils.isEmpty(enableIdStr)) {
                return;
            }
            long createOrgId = (Long) getModel().getValue("createorg_id");
            // enableIds holds a single id, so this list has one element.
            ArrayList<Long> templateIds = Lists.newArrayList(Long.parseLong(enableIdStr));
            // If the post-audit helper throws, rollback puts status back to D and saves before the
            // exception is rethrown, so the failure still reaches the caller.
            try {
                WorkHourTemplateHelper.afterAudit(this, this.getView().getEntityId(), templateIds, createOrgId);
            } catch (Exception exception) {
                //回滚状态
                rollback();
                throw exception;
            }
        }
    }

    private void rollback() {
        // The save is invoked with isshowmessage set to false, so restoring the status shows no
        // save message.
        getModel().setValue("status","D");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage","false");
        this.getView().invokeOperation("save",operateOption);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; the date handlers use its new value.
        ChangeData changeData = e.getChangeSet()[0];
        if("effectivedate".equals(name)){
            effectiveDateChanged(changeData);
        }else if("expirationdate".equals(name)){
            expirationDateChanged(changeData);
        }else if ("checktype".equals(name)){
            DynamicObject checktypeDObj = (DynamicObject) getModel().getValue("checktype");
            if (checktypeDObj != null){
                long value = (long) checktypeDObj.getPkValue();
                String fields = "checklevel";
                // checklevel is read from mpdm_checktype by the selected id. If no row matches, or
                // checktype was cleared, checklevel is set to an empty string.
                QFilter[] qFilters = new QFilter("id", "=", value).toArray();
                DynamicObject dobj = QueryServiceHelper.queryOne("mpdm_checktype", fields, qFilters);
                getModel().setValue("checklevel",dobj == null ? "" : dobj.getLong("checklevel"));
            }else {
                getModel().setValue("checklevel","");
            }
        }
        //相似项目方案和相似项目应为单选，否则手先改哪个字段哪个字段释放
        if(getView().getPageCache().get("tag") == null){
            if("similarprojectscheme".equals(name)){
                getView().getPageCache().put("tag","1");
                getModel().setValue("similarproject",new Long[]{0L});
            }else if ("similarproject".equals(name)) {
                getView().getPageCache().put("tag","1");
                getModel().setValue("similarprojectscheme","");
            }
        }else{
            getView().getPageCache().remove("tag");
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (SIMILAR_PROJECT.equals(actionId) && returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            this.similarProjectCallBack(returnMap);
        }else if (CALLBACKID_CALCULATE.equals(actionId) && returnData instanceof String) {
            String method = (String) returnData;
            // Project ids are the fbasedataid_id of each row of the multi-select similarproject
            // field.
            DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("similarproject");
            List<Object> projectIds = collection.stream().map(dynamicObject -> dynamicObject.get("fbasedataid_id")).collect(Collectors.toList());
            // A method key that CalculateFactory does not register yields null, which is passed to
            // calculate as is. The success message appears only when calculate returns true.
            ICalculateStrategy calculateStrategy = CalculateFactory.get(method);
            if (this.calculate(calculateStrategy, projectIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("计算工时成功。", "AbstractWorkHourTemplateEditPlugin_4", "mmc-pmpd-formplugin", new Object[0]));
            }
        } else if (CALLBACKID_CHANGE.equals(actionId) && returnData instanceof Map) {
            // Shows the result of the change big task; the success message is shown through
            // BigTaskHelper's callback.
            BigTaskHelper.showBigTaskResult(this.getView(), (Map<String, Object>) returnData, data -> this.getView().showSuccessNotification(ResManager.loadKDString("模板变更成功。", "AbstractWorkHourTemplateEditPlugin_3", "mmc-pmpd-formplugin", new Object[0])));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String refreshList = this.getPageCache().get("refreshList");
        // refreshList is set only after a successful change, and the parent is refreshed only if
        // it is a ListView.
        if (StringUtils.isNotEmpty(refreshList)) {
            IFormView parentView = this.getView().getParentView();
            if (parentView instanceof ListView) {
                ( (ListView) parentView).refresh();
            }
        }
    }

    /**
     * Subclasses apply the chosen strategy to the similar project ids here; returning true
     * triggers the success notice.
     */
    protected abstract boolean calculate(ICalculateStrategy strategy, List<Object> projectIds);

    private void similarProjectCallBack(Map<String, Object> returnMap) {
        // A missing paramid becomes 0. The scheme is set even when no project JSON follows.
        String paramId = (String) returnMap.getOrDefault("paramid", "0");
        this.getModel().setValue("similarprojectscheme", Long.parseLong(paramId));
        String projectJson = (String) returnMap.get(SIMILAR_PROJECT);
        if (StringUtils.isBlank(projectJson)) {
            return;
        }
        // The JSON maps bill numbers to lists of project id strings, and only this bill's number
        // is used. For example, {"T1":["5","7"]} on bill T1 gives pkIds [5, 7].
        Map<String, List<String>> number2PorjectId = (Map<String, List<String>>) SerializationUtils.fromJsonString(projectJson, HashMap.class);
        if (number2PorjectId.isEmpty()) {
            return;
        }
        String number = (String) this.getModel().getValue("number");
        List<String> projectIds = number2PorjectId.get(number);
        if (projectIds == null || projectIds.isEmpty()) {
            return;
        }
        Object[] pkIds = new Object[projectIds.size()];
        for (int i = 0, size = projectIds.size(); i < size; i++) {
            pkIds[i] = Long.parseLong(projectIds.get(i));
        }
        // tag is set before the write, so the resulting propertyChanged for similarproject does
        // not clear the scheme just set.
        getView().getPageCache().put("tag","1");
        this.getModel().setValue("similarproject", pkIds);
    }
    /**
     * 生效日期变更，设置失效日期的最早可选日期
     */
    private void effectiveDateChanged(ChangeData changeData){
        Object newValue = changeData.getNewValue();
        // The helper receives the new effective date, the expirationdate field and the message
        // that expiration must follow effective. A null new date leaves the min date as it was.
        DateTimeCheckHelper.startDateTimeChanged(this.getView(), (Date) newValue, "expirationdate", ResManager.loadKDString("失效日期>生效日期", "AbstractWorkHourTemplateEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]), null);
        if(newValue != null) {
            Date value = (Date) newValue;
            this.setMinDate(value);
        }
    }

    /**
     * 失效日期变更
     */
    private void expirationDateChanged(ChangeData changeData){
        Object newValue = changeData.getNewValue();
        // Checks the new expiration date against effectivedate through the same helper.
        DateTimeCheckHelper.endDateTimeChanged(this.getView(), (Date) newValue, "effectivedate", "expirationdate", null);
    }

    /**
     *调用相似项目
     */
    public void getSimilarProject(){
        DynamicObject dObj =  (DynamicObject) this.getModel().getValue("similarprojectscheme");
        // itemClick calls this only when the scheme is set, so dObj is expected to be non-null
        // here.
        long similarprojectschemeId = Long.parseLong(dObj.getPkValue().toString());
        String selectField = "id";
        QFilter qFilter = new QFilter("number", "=", this.getModel().getValue("number"));
        String entityName = this.getView().getEntityId();
        // The saved record's id is looked up by bill number; if no record is found, nothing
        // changes.
        DynamicObject currentEntityIdObj = QueryServiceHelper.queryOne(entityName, selectField, qFilter.toArray());
        if (currentEntityIdObj != null) {
            long currentEntityId = (long) currentEntityIdObj.get("id");
            Map resultMap = (Map) DispatchServiceHelper.invokeBizService("mmc", "pmpd", "ISimilarProjectService", "getSimilarProject", new Object[]{currentEntityId, similarprojectschemeId});
            String resultStringJson = (String) resultMap.get("result");
            // tag is set first so that the similarproject write below does not clear the scheme.
            getView().getPageCache().put("tag","1");
            if(!"[]".equals(resultStringJson) && !"".equals(resultStringJson) && !ObjectUtils.isEmpty(resultStringJson)){
                // Drops the first and last characters of the bracketed list, then parses each
                // comma-separated id. For example, "[12, 34]" becomes "12, 34", which gives [12,
                // 34].
                String resultString = resultStringJson.substring(1).substring(0,resultStringJson.length()-2);
                String[] resultStrings = resultString.split(",");
                List<Long> projectIds = Arrays.stream(resultStrings).map(str -> Long.parseLong(str.trim())).collect(Collectors.toList());
                Long[] projectIdsArr = projectIds.toArray(new Long[projectIds.size()]);
                this.getModel().setValue("similarproject",projectIdsArr);
            }else{
                this.getModel().setValue("similarproject",new Long[]{0L});
            }
        }
    }

    private void setMinDate(Date effectiveDate) {
        // Does nothing when the form has no expirationdate control.
        DateTimeEdit dateTimeEdit = this.getControl("expirationdate");
        if (dateTimeEdit != null) {
            dateTimeEdit.setMinDate(effectiveDate);
        }
    }

    private void showHistory() {
        // Opens the history list of the same entity in form pmpd_view_listf7. It passes this
        // bill's number as a custom parameter and builds the caption from the current form's
        // caption plus the history suffix.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(getModel().getDataEntityType().getName(), false);
        listShowParameter.setFormId("pmpd_view_listf7");
        listShowParameter.setCustomParam("number",this.getModel().getValue("number"));
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        String caption = String.format(ResManager.loadKDString("%s历史数据", "AbstractWorkHourTemplateEditPlugin_1", "mmc-pmpd-formplugin", new Object[0]), formConfig.getCaption().getLocaleValue());
        listShowParameter.setCaption(caption);
        this.getView().showForm(listShowParameter);
    }

    private void showAlgorithmConfigForm() {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("similarproject");
        // Calculation needs at least one similar project. The picker returns through
        // closedCallBack with the action id calculate.
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("相似项目为空，请先选择相似项目。", "AbstractWorkHourTemplateEditPlugin_2", "mmc-pmpd-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmpd_algorithm_config");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_CALCULATE));
        this.getView().showForm(formShowParameter);
    }
}
