/*
 * Drives the edit page of an execute work package maintenance bill: it links the bill to a
 * customer work package maintenance record, limits and auto-fills the equipment from that record,
 * and collects internal job cards from a maintenance scheme. Picking a record runs in order: click
 * opens a list, closedCallBack routes the chosen row to fillInfoByCustomerWorkPackageManage, and
 * setting the id field fires propertyChanged, which refills equipment. boundProject is the shared
 * guard that blocks changes to the customer package and equipment once the saved bill is linked to
 * a project. Toolbar items open row-reorder dialogs, view forms and a job card selector; each
 * reports back through closedCallBack by its action id. Operations that generate job cards or MRO
 * orders reload the affected entry grid once they succeed.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.helper.control.EntryGridHelper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;
import kd.pmc.pmpd.formplugin.utils.BillModelUtils;

/**
 * 执行工作包维护编辑页插件
 */
public class ExecuteWorkPackageManageEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * <p>
     * 注册事件监听
     * </p>
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Each control is wrapped in Optional so that a layout lacking the customer package text
        // field or the equipment field skips that listener instead of throwing on null; the button
        // listener sends the field's button clicks to click().
        super.registerListener(e);
        // 监听工具栏的item click事件
        this.addItemClickListeners("tbmain", "toolbar_panel_jobcard", "toolbar_internal_jobcard");
        // 监听客户工作包字段的按钮click事件
        Optional.ofNullable(this.<TextEdit>getControl("customer_workpkg_manage"))
                .ifPresent(textEdit -> textEdit.addButtonClickListener(this));
        Optional.ofNullable(this.<BasedataEdit>getControl("equipment"))
                .ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));
    }

    /**
     * <p>
     * 设置执行组织默认值
     * </p>
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Falls back to the current request organization when no matching org structure record is
        // found, so the field is never left unset here.
        long executeOrgId = this.getDefaultExecuteOrg();
        /* 设置执行组织的默认值 */
        this.getModel().setValue("executeorg", executeOrgId);
    }

    /**
     * <p>
     * 只能选择匹配的机组号
     * </p>
     *
     * @param beforeF7SelectEvent 事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The listener is registered only on the equipment field, and this name check keeps any
        // other F7 source from being filtered.
        if ("equipment".equals(beforeF7SelectEvent.getProperty().getName())) {
            // 已关联项目的不允许修改
            if (this.boundProject()) {
                // Cancelling stops the selection dialog from opening, so an equipment value
                // already tied to a project cannot be replaced.
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已获取，不允许修改。",
                        "ExecuteWorkPackageManageEdit_13", "mmc-pmpd-formplugin"), LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "project")));
                return;
            }
            // Titles the selection dialog with the equipment field's display name taken from its
            // property metadata.
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            BasedataEdit basedataEdit = (BasedataEdit) (beforeF7SelectEvent.getSource());
            IDataEntityProperty property = basedataEdit.getProperty();
            LocaleString displayName = property.getDisplayName();
            formShowParameter.setCaption(displayName.toString());
            // 未选择客户工作包，则不过滤机组
            long customerWorkPackManageId = (long) this.getModel().getValue("customer_workpkgmanageid");
            if (customerWorkPackManageId == 0L) {
                return;
            }
            // 过滤在客户工作包维护那存在的机组号
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", this.getEquipmentIdByCustomerWorkPackManage(customerWorkPackManageId)));
        }
    }

    /**
     * <p>
     * 关联项目后，不允许更改客户工作包字段，该字段变更，会影响项目中客户工作包的获取
     * </p>
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The button listener was added only for customer_workpkg_manage, so other sources that
        // reach here are ignored.
        String key = ((Control) evt.getSource()).getKey();
        if ("customer_workpkg_manage".equals(key)) {
            if (this.boundProject()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已获取，不允许修改。",
                        "ExecuteWorkPackageManageEdit_13", "mmc-pmpd-formplugin"), LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "project")));
                return;
            }
            // The list opens with the callback id "customer_workpkg_manage", which closedCallBack
            // sends to customerWorkPackageSelectedCallBack.
            this.showCustomerWorkPackageManageList();
        }
    }

    /**
     * <p>
     * 防止手动输入客户工作包字段的数据，导致后续的获取项目中客户工作包功能不可用
     * </p>
     *
     * @param e 事件参数
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Fires when the user types into the text field directly; the id field is set only through
        // the list selection.
        String key = e.getKey();
        if ("customer_workpkg_manage".equals(key)) {
            // 已关联项目的不允许修改
            if (this.boundProject()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已获取，不允许修改。",
                        "ExecuteWorkPackageManageEdit_13", "mmc-pmpd-formplugin"), LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "project")));
                // 刷新界面显示，还原字段值
                this.getView().updateView("customer_workpkg_manage");
                e.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change row is read, which covers header fields such as the id field.
        ChangeData changeData = e.getChangeSet()[0];
        // Reacts to the id field and not the text field, because
        // fillInfoByCustomerWorkPackageManage and clearing the field both change the id.
        if ("customer_workpkgmanageid".equals(name)) {
            this.customerWorkPackManageChanged(changeData);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only internal MRO order generation needs the grid selection, so only that operation is
        // checked and given the entry ids.
        if ("generateinternalmroorder".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entry_internal_jobcard");
            // Selected row indexes are positions in the entry collection, so they are used below
            // to read each row's primary key.
            int[] selectRows = entryGrid.getSelectRows();
            if (ArrayUtils.isEmpty(selectRows)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "ExecuteWorkPackageManageEdit_11", "mmc-pmpd-formplugin"));
                return;
            }
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entry_internal_jobcard");
            List<Object> selectedEntryIds = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                // For example, selecting rows 0 and 2 sends the primary keys of the first and
                // third internal job card rows.
                selectedEntryIds.add(collection.get(selectRow).getPkValue());
            }
            // 附带变量
            formOperate.getOption().setVariableValue("selectedEntryIds",
                    SerializationUtils.toJsonString(selectedEntryIds));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result leaves the page unchanged, so the reloads below run only
        // after a successful operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        // Job card generation adds rows, so the whole entry is reloaded; MRO order generation only
        // fills job number and id fields, so just those are reloaded and the grid is redrawn.
        if ("generatepaneljobcard".equals(operateKey)) {
            // 生成面板工卡后
            BillModelUtils.reloadEntry((IBillView) this.getView(), "entry_panel_jobcard");
        } else if ("generateinternaljobcard".equals(operateKey)) {
            // 生成内部工卡后
            BillModelUtils.reloadEntry((IBillView) this.getView(), "entry_internal_jobcard");
        } else if ("generatepanelmroorder".equals(operateKey)) {
            // 生成面板工卡MRO工单后
            BillModelUtils.reloadFields((IBillModel) this.getModel(),
                    Sets.newHashSet("panel_jobno", "panel_jobid"),
                    () -> this.getView().updateView("entry_panel_jobcard"));
        } else if ("generateinternalmroorder".equals(operateKey)) {
            BillModelUtils.reloadFields((IBillModel) this.getModel(),
                    Sets.newHashSet("internal_jobno", "internal_jobid"),
                    () -> this.getView().updateView("entry_internal_jobcard"));
        }
    }

    /**
     * <p>
     * 工具栏按钮点击：调整序号、获取内部工卡、查看面板工卡及比对情况
     * </p>
     *
     * @param evt 事件参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Unknown item keys reach the empty default and do nothing.
        switch (itemKey) {
            case "bar_internal_adjustseq":
                // The callback action id is the entry key itself, so modifySeqCallBack can find
                // the grid whose rows it must move.
                WorkPackageUtils.showSequenceConfigurationForm(this.getView(), "entry_internal_jobcard",
                        new CloseCallBack(this, "entry_internal_jobcard"));
                break;
            case "bar_panel_adjustseq":
                WorkPackageUtils.showSequenceConfigurationForm(this.getView(), "entry_panel_jobcard",
                        new CloseCallBack(this, "entry_panel_jobcard"));
                break;
            case "bar_internal_getworkcard":
                this.showoOnDemandInternalJobCardForm();
                break;
            case "bar_view_panelworkcard":
                this.viewPanelWorkCardList();
                break;
            case "bar_view_panelcomparsion":
                this.viewPanelComparsionTable();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without a choice returns null, and every branch below needs data, so the
        // method exits early.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case "entry_internal_jobcard":
            // All three entry grid keys share the same reorder handling, since the action id is
            // the grid key.
            case "entry_nonroutine_jobcard":
            case "entry_panel_jobcard":
                // 表格序号调整的回调
                this.modifySeqCallBack(actionId, returnData);
                break;
            case "customer_workpkg_manage":
                // 客户工作包选择回调
                this.customerWorkPackageSelectedCallBack(returnData);
                break;
            case "jobCardSelector":
                // 添加内部工卡回调
                this.addInternalJobCard(returnData);
                break;
            default:
        }
    }

    /**
     * <p>
     * 清除编辑页面中客户工作包的修改状态，避免提示保存
     * </p>
     *
     * @param e 事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IDataEntityProperty property = this.getModel().getProperty("customer_workpkgmanageid");
        // Clears the changed flag by the property's ordinal on the data entity state, so a change
        // made only to this hidden id field does not count as unsaved.
        dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
    }

    /**
     * <p>
     * 查看面板比对情况
     * </p>
     */
    private void viewPanelComparsionTable() {
        // Opens the panel comparison list in a modal window of 960 by 580 pixels.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmpd_panel_comparsion",
                true, 0, false);
        // style css
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        OpenStyle openStyle = listShowParameter.getOpenStyle();
        openStyle.setInlineStyleCss(css);
        openStyle.setShowType(ShowType.Modal);
        // 参数
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // Limits the list to rows of this bill and passes the bill id and org id as custom
        // parameters for the list page to use.
        filters.add(new QFilter("manageid", "=", this.getModel().getValue("id")));
        java.util.Map<String, Object> customParams = listShowParameter.getCustomParams();
        customParams.put("manageId", this.getModel().getValue("id"));
        customParams.put("orgId", this.getModel().getValue("org_id"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * <p>
     * 查看面板工卡列表
     * </p>
     */
    private void viewPanelWorkCardList() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "pmpd_panelworkcard_list", false);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // Shows only the panel job cards whose executeworkpackmanage_id matches this bill's id.
        filters.add(new QFilter("executeworkpackmanage_id", "=", this.getModel().getValue("id")));
        this.getView().showForm(listShowParameter);
    }

    /**
     * <p>
     * 客户工作包选择 回调
     * </p>
     */
    private void customerWorkPackageSelectedCallBack(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            // Only the first selected row is used; the record's bill number and primary key come
            // from that row.
            ListSelectedRow listSelectedRow = listSelectedRows.get(0);
            this.fillInfoByCustomerWorkPackageManage(listSelectedRow);
        }
    }

    /**
     * <p>
     * 调整内部工卡、非例行工卡、面板工卡序列之后 回调
     * </p>
     *
     * @param returnData 返回参数
     */
    private void modifySeqCallBack(String actionId, Object returnData) {
        if (returnData instanceof Integer) {
            // The dialog returns a 1-based position, turned here into a 0-based index; a return of
            // 3 moves the selected rows to index 2.
            int targetIndex = (int) returnData - 1;
            EntryGrid entryGrid = this.getControl(actionId);
            int[] selectRows = entryGrid.getSelectRows();
            EntryGridHelper.batchMoveEntryRow(this.getView(), actionId, selectRows, targetIndex);
        }
    }

    /**
     * <p>
     * 按照客户工作包维护记录，填写客户。<br/>
     * 该功能不可和项目的获取客户工作包一起使用
     * </p>
     *
     * @param listSelectedRow 客户工作包维护
     */
    private void fillInfoByCustomerWorkPackageManage(ListSelectedRow listSelectedRow) {
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

        // The visible bill number is set first, then the id; setting the id fires propertyChanged,
        // which refills equipment.
        this.getModel().setValue("customer_workpkg_manage", listSelectedRow.getBillNo());
        this.getModel().setValue("customer_workpkgmanageid", primaryKeyValue);
        // 客户
        QFilter[] filters = {new QFilter("id", "=", primaryKeyValue)};
        // Reads only the customer column of the chosen record, with a row limit of 1, and the try
        // block closes the data set.
        DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(), "pmpd_customer_workpkg_ma",
                "customer", filters, null, 1);
        try (DataSet dataSet_ = dataSet) {
            Row row = dataSet_.next();
            // Column 0 is the customer value, written to the bill's customer field.
            this.getModel().setValue("customer", row.get(0));
        }
    }

    /**
     * <p>
     * 显示出客户工作包维护列表
     * </p>
     */
    private void showCustomerWorkPackageManageList() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "pmpd_customer_workpkg_ma", false);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "customer_workpkg_manage"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * <p>
     * 手工获取内部工卡
     * </p>
     */
    private void showoOnDemandInternalJobCardForm() {
        Object customerId = this.getModel().getValue("customer_id");
        Object equipmentId = this.getModel().getValue("equipment_id");
        // The equipment id is cast to Long and used to look up the maintenance model.
        long maintenanceModel = WorkPackageUtils.getMaintenanceModel((Long) equipmentId);
        // 内部工卡获取维护方案逻辑是取 modelone
        Map<String, Long> maintenanceModelMap = WorkPackageUtils.findMaintenanceModel(maintenanceModel);
        // When the model map has no "modelone" entry, the equipment's own maintenance model is
        // used for the scheme lookup.
        long modelOneId = maintenanceModelMap.getOrDefault("modelone", maintenanceModel);
        // 获取修程方案
        DynamicObject overhaulscheme = WorkPackageUtils.getMaintenanceScheme((Long) customerId, modelOneId);
        // 未找到修程方案，提示用户
        if (overhaulscheme == null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack_manage");
            String errorMsg = String.format(ResManager.loadKDString("操作失败，获取“%1$s”数据为空，请修改“%2$s”和“%3$s”字段值或新增对应“%4$s”后重试。",
                    "ExecuteWorkPackageManageEdit_0", "mmc-pmpd-formplugin", new Object[0]),
                    LocaleStringHelper.getEntityDisplayName("fmm_overhaulscheme"),
                    LocaleStringHelper.getPropertyDisplayName(dataEntityType,
                            "customer"),
                    LocaleStringHelper.getPropertyDisplayName(dataEntityType,
                            "equipment"),
                    LocaleStringHelper.getEntityDisplayName("fmm_overhaulscheme"));
            this.getView().showTipNotification(errorMsg);
            return;
        }
        // 项目id
        long mainProjectId = WorkPackageUtils.getMainProjectId((Long) equipmentId);
        if (mainProjectId == 0L) {
            String errorMsg = String.format(ResManager.loadKDString("操作失败，获取“%1$s”数据为空，请修改“%2$s”字段值或新增对应“%3$s”后重试。",
                    "ExecuteWorkPackageManageEdit_1", "mmc-pmpd-formplugin", new Object[0]),
                    LocaleStringHelper.getEntityDisplayName("pmpd_project"),
                    LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack_manage",
                            "equipment"),
                    LocaleStringHelper.getEntityDisplayName("pmpd_project"));
            this.getView().showTipNotification(errorMsg);
            return;
        }
        // 检查内部工卡的适用维护机型，取 modelmpdone
        long modelMpdOneId = maintenanceModelMap.getOrDefault("modelmpdone", maintenanceModel);

        Object billPkId = this.getModel().getValue("id");
        // 已选择的内部工卡
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry_internal_jobcard");
        // 已选择的内部工卡
        Set<Long> existedJobCardIdSet = (Set<Long>) entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getLong("internal_jobcard_id")).collect(Collectors.toSet());
        // 工作卡id-适用性规则id，传递给下一个表单用
        Map<String, List<Long>> jobCardId2RuleIds = new HashMap<>(16);
        // 内部工卡适用性规则，修程方案
        List<Long> ruleIdList = new ArrayList<>(10);
        // 校验修程方案的循环项
        DynamicObjectCollection entryCollection = overhaulscheme.getDynamicObjectCollection("entryentity");
        // For each scheme row: rows without a card or with an existing card are skipped, that
        // row's rule ids are gathered, the rule service is called with the bill id, and the card
        // is kept only on result "C" plus a passing card check.
        for (DynamicObject dynamicObject : entryCollection) {
            // 工作卡
            DynamicObject workCard = dynamicObject.getDynamicObject("entryworkcard");
            if (workCard == null) {
                continue;
            }
            long workCardId = (long) workCard.getPkValue();
            // 已存在的工作卡跳过
            if (existedJobCardIdSet.contains(workCardId)) {
                continue;
            }
            // 校验修程方案的循环项的适用性规则
            DynamicObjectCollection ruleCollection = dynamicObject.getDynamicObjectCollection("entryapplicablerule");
            for (DynamicObject rule : ruleCollection) {
                // Each rule's id is read from the fbasedataid_id column of the row's applicable
                // rule collection.
                ruleIdList.add(rule.getLong("fbasedataid_id"));
            }
            // 适用性规则调用
            String result = (String) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "ApplicableruleValService", "applicableruleVal", new Object[]{
                            billPkId, ruleIdList});
            // 适用性规则校验通过、【内部工卡】中无此工作卡，且工作卡符合条件
            if ("C".equals(result) && !existedJobCardIdSet.contains(workCardId)
                    && WorkPackageUtils.checkInternalWorkCard(workCard, (long) customerId, modelMpdOneId)) {
                existedJobCardIdSet.add(workCardId);
                // jobCardId转为String
                jobCardId2RuleIds.put(String.valueOf(workCardId), new ArrayList<>(ruleIdList));
            }
            // Clearing keeps one row's rule ids from carrying into the next row's service call.
            ruleIdList.clear();
        }
        // The selector opens even when no card qualified, with an empty map.
        this.showoOnDemandInternalJobCardForm(jobCardId2RuleIds);
    }

    /**
     * <p>
     * 呼出选择适用内部工卡列表
     * </p>
     */
    private void showoOnDemandInternalJobCardForm(Map<String, List<Long>> jobCardId2RuleIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmpd_jobcard_selector");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 工作卡及其适用性规则id
        formShowParameter.setCustomParam("jobCardId2RuleIds", jobCardId2RuleIds);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "jobCardSelector"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * <p>
     * 手工获取内部工卡，添加到内部工卡分录并保存
     * </p>
     *
     * @param returnData 适用的内部工卡id集合
     */
    private void addInternalJobCard(Object returnData) {
        if (returnData instanceof Set) {
            // The full data entity, with its entries, is loaded so that the new rows are saved
            // with the bill.
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entry_internal_jobcard");

            // 项目id
            long mainProjectId = WorkPackageUtils.getMainProjectId((Long) this.getModel().getValue("equipment_id"));
            // 已获取的工作卡id
            Set<Long> jobCardIdSet = (Set<Long>) returnData;
            // 工作卡id-工作卡
            Map<Object, DynamicObject> workCardMap = this.loadWorkCardFromCache(jobCardIdSet.toArray());

            for (Long jobCardId : jobCardIdSet) {
                DynamicObject workCard = workCardMap.get(jobCardId);
                // Ids that could not be loaded are skipped, not added as empty rows.
                if (workCard == null) {
                    continue;
                }
                // Each card is added as an internal job card row tied to the equipment's main
                // project.
                WorkPackageUtils.addInternalWorkCard(mainProjectId, jobCardId, workCard, collection);
            }
            // The bill is saved at once, then the entry is reloaded from storage so the grid
            // matches what was saved.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            BillModelUtils.reloadEntry((IBillView) this.getView(), "entry_internal_jobcard");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("获取成功。",
                            "ExecuteWorkPackageManageEdit_2", "mmc-pmpd-formplugin"));
        }
    }

    /**
     * <p>
     * 获取缓存中的工作卡信息，包含工卡子单据的页码信息
     * </p>
     *
     * @param ids 工作卡id
     * @return 工作卡id-工作卡
     */
    private java.util.Map<Object, DynamicObject> loadWorkCardFromCache(Object[] ids) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mpdm_mrocardroute");
        // The sub entity type adds the page entry's pageseq field to what loadFromCache returns
        // for each card.
        EntityType subEntityType = dataEntityType.getSubEntityType(
                Sets.newHashSet("pageentity.pageseq"));
        return BusinessDataServiceHelper.loadFromCache(ids, subEntityType);
    }

    /**
     * <p>
     * 获取执行组织的默认值，取控制组织中的组织数据。未找到则取当前组织
     * </p>
     *
     * @return 当前组织
     */
    private long getDefaultExecuteOrg() {
        // Looks for an organization in the ProjectManageSchemeDefault structure view that is
        // enabled, a production org, a control unit and not frozen.
        DynamicObject structure = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                "org", new QFilter[]{new QFilter("org.enable", "=", Boolean.TRUE),
                        new QFilter("org.fisproduce", "=", Boolean.TRUE),
                        new QFilter("isctrlunit", "=", Boolean.TRUE),
                        new QFilter("isfreeze", "=", Boolean.FALSE),
                        new QFilter("view.number", "=", "ProjectManageSchemeDefault")
                });
        // Returns that structure's org id, or the current request's org id when no structure
        // matched.
        return structure == null ? RequestContext.get().getOrgId() : structure.getLong("org_id");
    }

    /**
     * <p>
     * 按客户工作包维护id、工作包类型，获取机组号。按照类型不同、客户工作包明细中的机组下拉项不同
     * </p>
     *
     * @param customerWorkPackManageId 客户工作包维护id
     * @return 机组号id
     */
    private java.util.Set<Object> getEquipmentIdByCustomerWorkPackManage(long customerWorkPackManageId) {
        String selectFields = "materialmtcinfo";
        QFilter[] filters = {
                new QFilter("wkpkgmaid", "=", customerWorkPackManageId),
                new QFilter("workpkgtype", "=", "2"),
                new QFilter("billstatus", "=", "C")
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "pmpd_customer_wkpkg_model",
                selectFields,
                filters, null)) {
            // An empty result returns an empty set, which customerWorkPackManageChanged treats as
            // no single equipment.
            if (dataSet.isEmpty()) {
                return Collections.emptySet();
            }
            // 去重，保证顺序
            Set<Object> ids = new LinkedHashSet<>(16);
            for (Row row : dataSet) {
                Long id = ObjectConverterWrapper.getLong(row.get(0));
                // Rows with no equipment convert to 0 and are skipped so that 0 never counts as an
                // equipment id.
                if (id == 0L) {
                    continue;
                }
                ids.add(id);
            }
            return ids;
        }
    }

    /**
     * <p>
     * 若客户工作包维护，选择的工作包明细中机组号只有一个机组，则填写机组；若客户工作包维护，选择的工作包明细中机组号有多个机组或无机组，则不填机组字段
     * </p>
     *
     * @param changeData 变更参数
     */
    private void customerWorkPackManageChanged(ChangeData changeData) {
        Long newId = ObjectConverterWrapper.getLong(changeData.getNewValue());
        // A cleared selection converts to 0, and the equipment is cleared with it.
        if (newId == 0L) {
            // 清空客户工作包维护，不自动赋值机组号
            this.getModel().setValue("equipment", null);
        } else {
            Set<Object> equipmentIds = this.getEquipmentIdByCustomerWorkPackManage(newId);
            // Exactly one id fills the field; for example {101} sets 101, while {101, 102} or an
            // empty set sets null and clears the equipment.
            Long targetEquipmentId = equipmentIds.size() == 1 ? ObjectConverterWrapper.getLong(
                    equipmentIds.toArray()[0]) : null;
            this.getModel().setValue("equipment", targetEquipmentId);
        }
    }

    /**
     * <p>
     * 判断是否已关联项目
     * </p>
     *
     * @return 状态
     */
    private boolean boundProject() {
        // A bill not yet saved cannot be linked to a project, so the project lookup runs only for
        // bills loaded from the database.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        boolean result;
        // 已保存的
        if (fromDatabase) {
            // The saved bill's id is used to ask WorkPackUtils whether a project references this
            // maintenance record.
            final long manageId = (long) this.getModel().getValue("id");
            result = WorkPackUtils.boundProject(manageId);
        } else {
            result = false;
        }
        return result;
    }

}
