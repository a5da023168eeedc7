/*
 * Edit page plugin for an execution work package bill. It limits the project picker to projects
 * returned for the equipment id the opening page passes, and fills contract, check type and work
 * scope from whichever project is chosen. Row deletion, new or moved rows, sequence adjustment and
 * project changes are refused once entry rows carry a job number. A project change made through
 * the toolbar opens a modal selector, and its result comes back through closedCallBack. That path
 * writes the new project to every package id found for the bill's name under its manage id,
 * together with the version difference report, in one transaction. Change types collected in the
 * page cache are returned to the parent page when the page closes.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.model.WorkPackageProjectInfo;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;
import kd.pmc.pmpd.formplugin.utils.BillModelUtils;

/**
 * 执行包编辑页面插件
 */
public class ExecuteWorkPackageEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * 注册事件.
     *
     * @param e 事件对象.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The "project" control may be absent from the layout, so the listener is only added when
        // the control exists.
        BasedataEdit projectBf7 = getControl("project");
        Optional.ofNullable(projectBf7).ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));
        // Toolbar item clicks from advcontoolbarap are what reach beforeItemClick and itemClick
        // with the bar_* keys handled below.
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * 创建新数据后事件，含复制.
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Bills created here are marked as manual additions; the import plugin stamps "import"
        // instead.
        getModel().setValue("source", "manuadd");
        getModel().setValue("manageid", this.getView().getFormShowParameter().getCustomParam("manageId"));
    }

    /**
     * F7选择前的事件.
     *
     * @param beforeF7SelectEvent Before F7 select event.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("project".equals(name)) {
            // The equipment id comes from the opening page's custom params, and the F7 list is
            // restricted to the project ids the helper returns for it.
            Long equipmentId = ObjectConverterWrapper.getLong(this.getView().getFormShowParameter().getCustomParam("equipmentId"));
            List<Object> projectIdList = WorkPackageUtils.listProjectIdByEquipmentId(equipmentId);

            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", projectIdList));
        }
    }

    /**
     * 删除行之前的数据校验.
     *
     * @param e BeforeDeleteRowEventArgs.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only the main entry "entryentity" is checked; deletes in any other entry go ahead
        // unchanged.
        String name = e.getEntryProp().getName();
        if ("entryentity".equals(name)) {
            int[] rowIndexs = e.getRowIndexs();
            List<Integer> errorRowIndexs = new ArrayList<>(10);
            // A row whose "jobno" is not blank may not be deleted; its index is collected so it
            // can be reported and left out of the delete.
            for (int rowIndex : rowIndexs) {
                String jobNo = (String) getModel().getValue("jobno", rowIndex);
                if (StringUtils.isNotBlank(jobNo)) {
                    errorRowIndexs.add(rowIndex);
                }
            }

            if (errorRowIndexs.isEmpty()) {
                // 校验通过
                return;
            }

            // 取消删行
            e.setCancel(true);

            // The original delete has already been cancelled, so the allowed rows are deleted by
            // hand further down. Example: rows {0, 2, 5} are selected and only row 2 has a job
            // number; the tip says row 3 (index + 1), and rows 0 and 5 are still removed.
            int size = errorRowIndexs.size();
            String jobPropName = LocaleStringHelper.getPropertyDisplayName(getModel().getDataEntityType(), "jobno");
            String formatStr = ResManager.loadKDString("第%1$d行“%2$s”已存在，不允许删行。", "ExecuteWorkPackageEdit_1", "mmc-pmpd-formplugin");
            // A single blocked row gives a short tip; several blocked rows give a dialog with one
            // line per row.
            if (size == 1) {
                // 只有一行不允许删除的数据
                this.getView().showTipNotification(String.format(formatStr, errorRowIndexs.get(0) + 1, jobPropName));
            } else {
                // 多行不允许删除的数据
                StringBuilder errorMsg = new StringBuilder();
                for (Integer errorRowIndex : errorRowIndexs) {
                    errorMsg.append(String.format(formatStr, errorRowIndex + 1, jobPropName)).append('\n');
                }
                this.getView().showMessage(
                        ResManager.loadKDString("删行校验", "ExecuteWorkPackageEdit_2", "mmc-pmpd-formplugin"),
                        errorMsg.toString(),
                        MessageTypes.Default);
            }

            // 过滤出可以允许删除的数据
            int[] normalRowIndexs = Arrays.stream(rowIndexs).filter(rowIndex -> !errorRowIndexs.contains(rowIndex)).toArray();
            // If every selected row was blocked, nothing is deleted.
            if (ArrayUtils.isNotEmpty(normalRowIndexs)) {
                // 有需要删除的数据
                getModel().beginInit();
                // The delete runs between beginInit and endInit, so the grid is refreshed
                // explicitly with updateView afterwards.
                getModel().deleteEntryRows("entryentity", normalRowIndexs);
                getModel().endInit();
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * 属性值改变事件.
     *
     * @param e 事件对象.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("project".equals(name)) {
            // The new project id is read back from the model's "project_id" value, not taken from
            // the event.
            projectChanged((Long) this.getModel().getValue("project_id"));
        }
    }

    /**
     * 控件(包含普通按钮、菜单按钮)点击前事件.
     *
     * @param evt The event object.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Changing the project is refused when a job number exists on a row that counts for
        // hasWorkOrder, or when supplement is not "0". Otherwise itemClick goes on to open the
        // selector.
        if ("bar_getproject".equals(itemKey)) {
            if (this.hasWorkOrder()) {
                evt.setCancel(true);
                final MainEntityType dataEntityType = this.getModel().getDataEntityType();
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("“%1$s”已生成，不允许修改“%2$s”。",
                                "ExecuteWorkPackageEdit_3", "mmc-pmpd-formplugin"),
                                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "jobno"),
                                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "project")));
            } else if (this.checkSupplementNo()) {
                // 如果补单次数不等于0，则不允变更项目号
                evt.setCancel(true);
                final MainEntityType dataEntityType = this.getModel().getDataEntityType();
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("只有“%1$s”为“0”的数据，才允许修改“%2$s”。",
                                "ExecuteWorkPackageEdit_6", "mmc-pmpd-formplugin"),
                        LocaleStringHelper.getPropertyDisplayName(dataEntityType, "supplement"),
                        LocaleStringHelper.getPropertyDisplayName(dataEntityType, "project")));
            }
        } else if ("bar_adjustseq".equals(itemKey)) {
            // Sequence adjustment is refused only because of job numbers; the supplement count
            // does not matter here.
            if (this.hasWorkOrder()) {
                evt.setCancel(true);
                final MainEntityType dataEntityType = this.getModel().getDataEntityType();
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("“%s”已生成，不允许操作。", "ExecuteWorkPackageEdit_5", "mmc-pmpd-formplugin"),
                                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "jobno")));
            }
        }
    }

    /**
     * A key only reaches itemClick if beforeItemClick did not cancel it, so bar_getproject opens
     * the selector only after both checks pass.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_handle_multipage".equals(itemKey)) {
            // The current bill id is passed as a one-element list; closedCallBack handles the
            // "multiPage" action by reloading the pagination fields.
            WorkPackUtils.showMultiPageProcessingList(this, Lists.newArrayList(this.getModel().getValue("id")));
        } else if ("bar_getproject".equals(itemKey)) {
            this.showSingleProjectSelectForm();
        } else if ("bar_view_versionrpt".equals(itemKey)) {
            // 查看版本差异报告
            WorkPackUtils.showVersionReport(this.getView(), new QFilter("workpack_id", "=", this.getModel().getValue("id")));
        }
    }

    /**
     * 重写表单操作前事件.
     *
     * @param args 事件参数对象, 包含操作类型和参数等
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // On saving a bill that was not loaded from the database, the supplement number is taken
        // from existing packages with the same name under the manage id. Example: if the helper
        // returns ("2", 1001), supplement becomes "2" and project becomes id 1001. If it returns
        // "0", the project the user picked is kept.
        if ("save".equals(operateKey)) {
            // 查看数据是否是新增数据
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            // getFromDatabase is false only for bills not yet saved, so re-saving an existing bill
            // does not recompute the supplement.
            if (!fromDatabase) {
                // 获取管理包的id
                Long manageId = ObjectConverterWrapper.getLong(this.getView().getFormShowParameter().getCustomParam("manageId"));

                // 获取工作包的名称
                String name = (String) this.getModel().getValue("name");
                // 在工作包的范围内取最大的补单次数，同时用于作为之前项目号
                Tuple<String, Long> tuple = WorkPackImportUtils.getMaxSupplementNoAndProject("pmpd_exec_workpack", manageId, name);
                String supplementNo = tuple.item1;
                this.getModel().setValue("supplement", supplementNo);
                if (!"0".equals(supplementNo)) {
                    Long projectId = tuple.item2;
                    this.getModel().setItemValueByID("project", projectId);
                }
            }
        } else if ("newentry".equals(operateKey) || "moveentryup".equals(operateKey)
                || "moveentrydown".equals(operateKey)) {
            // Adding or moving entry rows is blocked under the same job number rule as
            // bar_adjustseq, with the same message.
            if (this.hasWorkOrder()) {
                args.setCancel(true);
                final MainEntityType dataEntityType = this.getModel().getDataEntityType();
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("“%s”已生成，不允许操作。", "ExecuteWorkPackageEdit_5", "mmc-pmpd-formplugin"),
                                LocaleStringHelper.getPropertyDisplayName(dataEntityType, "jobno")));
            }
        }
    }

    /**
     * 弹出窗口的返回结果 ，ID和返回结果对应
     *
     * @param closedCallBackEvent 参数包含窗口的标识和返回结果
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A popup closed without a result returns null, and nothing is done.
        if (returnData == null) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        if ("multiPage".equals(actionId)) {
            // 刷新分页信息
            this.refreshPagination();
        } else if ("project".equals(actionId) && returnData instanceof Long) {
            this.projectSelectedCallBack((Long) returnData);
        }
    }

    /**
     * 界面关闭前处理，可做关闭前拦截.
     *
     * @param e 事件对象.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The change types recorded in the page cache, for example "project" added by
        // projectChanged or projectSelectedCallBack, are handed back to the parent page.
        this.getView().returnDataToParent(WorkPackUtils.getDataChangeType(this.getPageCache()));
        // Runs after the data has been returned to the parent page, so the reset flags do not
        // affect what the parent receives.
        this.clearDirtyFlag();
    }

    /**
     * Looks up each field's ordinal in the bill's type and resets its business-changed flag. These
     * four fields are the ones projectChanged and projectSelectedCallBack fill in from the
     * project.
     */
    private void clearDirtyFlag() {
        // 清除合同及项目相关字段的修改标记
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DynamicObjectType mainEntityType = dataEntity.getDynamicObjectType();
        int ordinal = mainEntityType.getProperty("contractid").getOrdinal();
        dataEntityState.setBizChanged(ordinal, false);
        ordinal = mainEntityType.getProperty("contractno").getOrdinal();
        dataEntityState.setBizChanged(ordinal, false);
        ordinal = mainEntityType.getProperty("checktype_id").getOrdinal();
        dataEntityState.setBizChanged(ordinal, false);
        ordinal = mainEntityType.getProperty("workscope_id").getOrdinal();
        dataEntityState.setBizChanged(ordinal, false);
    }

    private void refreshPagination() {
        // Reloads the pagination field and the entry modifier and modify-time fields into the
        // model, then redraws the grid in the callback.
        Set<String> fieldKeys = Sets.newHashSet("pagination", "entry_modifier_id", "entry_modifytime");
        BillModelUtils.reloadFields((IBillModel) this.getModel(), fieldKeys, () -> {
            // 刷新界面分页控件
            this.getView().updateView("entryentity");
        });
    }

    /**
     * 弹出单项目选择窗口.
     */
    private void showSingleProjectSelectForm() {
        // The current project id and the opener's equipment id are passed to the selector. Its
        // close is routed to closedCallBack with the action id "project".
        Object projectId = this.getModel().getValue("project_id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmpd_singleproject_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("projectId", projectId);
        formShowParameter.setCustomParam("equipmentId", this.getView().getFormShowParameter().getCustomParam("equipmentId"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "project"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 新的项目被选中时的回调事件.
     *
     * @param targetProjectId 选中项目的ID.
     */
    private void projectSelectedCallBack(Long targetProjectId) {
        // If the same project is chosen again, nothing is written, but the success tip below is
        // still shown.
        Long sourceProjectId = (Long) this.getModel().getValue("project_id");
        if (!targetProjectId.equals(sourceProjectId)) {
            // The helper may return null; an empty info object is then used, so the contract and
            // scope fields get whatever values its getters return.
            WorkPackageProjectInfo workPackageProjectInfo = WorkPackageUtils.getWorkPackageProjectInfo(targetProjectId);
            String name = (String) this.getModel().getValue("name");
            // 获取当前执行包及其所有补单次数的id
            Map<String, List<Long>> workPackageIdMap = this.getWorkPackageIdByName(name);
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            List<DynamicObject> updateDatas = Lists.newArrayListWithExpectedSize(workPackageIdMap.size());
            for (Map.Entry<String, List<Long>> entry : workPackageIdMap.entrySet()) {
                List<Long> workPackageIds = entry.getValue();
                for (Object workPackageId : workPackageIds) {
                    // Each object is built from the bill type and an id only, so it carries just
                    // the fields set below. The four project-derived fields are flagged dirty
                    // explicitly; project_id is not.
                    DynamicObject dynamicObject = new DynamicObject(dataEntityType, workPackageId);
                    dynamicObject.set("project_id", targetProjectId);
                    if (workPackageProjectInfo == null) {
                        workPackageProjectInfo = new WorkPackageProjectInfo();
                    }
                    dynamicObject.set("contractid", workPackageProjectInfo.getContractId());
                    dynamicObject.set("contractno", workPackageProjectInfo.getContractNo());
                    dynamicObject.set("checktype_id", workPackageProjectInfo.getCheckTypeId());
                    dynamicObject.set("workscope_id", workPackageProjectInfo.getWorkScopeId());
                    // 设置字段属性已改变
                    DataEntityState dataEntityState = dynamicObject.getDataEntityState();
                    dataEntityState.setDirty((ISimpleProperty) dataEntityType.findProperty("contractid"), true);
                    dataEntityState.setDirty((ISimpleProperty) dataEntityType.findProperty("contractno"), true);
                    dataEntityState.setDirty((ISimpleProperty) dataEntityType.findProperty("checktype_id"), true);
                    dataEntityState.setDirty((ISimpleProperty) dataEntityType.findProperty("workscope_id"), true);
                    updateDatas.add(dynamicObject);
                }
            }

            // 构建工作包到项目的map
            Map<String, Long> name2ProjectId = new HashMap<>(2);
            name2ProjectId.put(name, targetProjectId);
            // The version report rows are computed before the transaction and saved in it together
            // with the package updates, from a single map of name to new project id.
            DynamicObject[] versionReport = WorkPackUtils.updateVersionDifferenceReport(name2ProjectId, workPackageIdMap);

            // 需要在事务中执行
            TXServiceHelper.executeWithTX(() -> {
                // 更新版本差异报告
                SaveServiceHelper.update(versionReport);
                // 更新当前工作包的单据项目
                SaveServiceHelper.update(updateDatas.toArray(new DynamicObject[0]));
            });

            // The changed fields are reloaded into the open bill from storage. The callback then
            // refreshes their controls, plus checktypenumber and workscopedetails.
            Set<String> fieldKeys = Sets.newHashSet("project", "contractid", "contractno", "checktype", "workscope");
            BillModelUtils.reloadFields((IBillModel) this.getModel(), fieldKeys, () -> {
                this.getView().updateView("project");
                this.getView().updateView("workscope");
                this.getView().updateView("checktype");
                this.getView().updateView("checktypenumber");
                this.getView().updateView("workscopedetails");
                this.getView().updateView("contractid");
                this.getView().updateView("contractno");
            });

            // 标注单据有变动，使返回父页面时有刷新
            WorkPackUtils.addDataChangeType(this.getPageCache(), "project");
        }
        // Shown both after an update and when the selected project equals the current one.
        this.getView().showSuccessNotification(ResManager.loadKDString("获取项目号成功。", "ExecuteWorkPackageEdit_0", "mmc-pmpd-formplugin"));
    }

    /**
     * The name is read again from the model, and a one-element set is passed with the manage id.
     * The returned map has names as keys and package ids as values.
     */
    private Map<String, List<Long>> getWorkPackageIdByName(String name) {
        Object manageId = this.getModel().getValue("manageid");
        Set<String> names = Sets.newHashSet((String) this.getModel().getValue("name"));
        return WorkPackUtils.getWorkPackageIdByName(manageId, names);
    }

    /**
     * 项目号发生变化时联动改变其他字段.
     *
     * @param newProjectId 新项目的ID.
     */
    private void projectChanged(Long newProjectId) {
        // Missing project info becomes an empty info object, so the dependent fields are still
        // overwritten.
        WorkPackageProjectInfo workPackageProjectInfo = WorkPackageUtils.getWorkPackageProjectInfo(newProjectId);
        if (workPackageProjectInfo == null) {
            workPackageProjectInfo = new WorkPackageProjectInfo();
        }

        // The values are set in init mode, so each affected control is refreshed explicitly
        // afterwards.
        getModel().beginInit();
        getModel().setValue("contractid", workPackageProjectInfo.getContractId());
        getModel().setValue("contractno", workPackageProjectInfo.getContractNo());
        getModel().setItemValueByID("checktype", workPackageProjectInfo.getCheckTypeId());
        getModel().setItemValueByID("workscope", workPackageProjectInfo.getWorkScopeId());
        getModel().endInit();

        this.getView().updateView("checktype");
        this.getView().updateView("workscope");
        this.getView().updateView("contractid");
        this.getView().updateView("contractno");
        this.getView().updateView("workscopedetails");
        this.getView().updateView("checktypenumber");

        // 标注单据有变动，使返回父页面时有刷新
        WorkPackUtils.addDataChangeType(this.getPageCache(), "project");
    }

    /**
     * True when any entry row has a non-blank "jobno" and its customer_jobcardstatus fails the
     * helper check. Rows that pass the check are ignored, and an empty entry gives false.
     */
    private boolean hasWorkOrder() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        return entryEntity.stream()
                .filter(dynamicObject -> !WorkPackageUtils.checkCustomerWorkCardStatus(dynamicObject.getString("customer_jobcardstatus")))
                .anyMatch(dynamicObject -> StringUtils.isNotBlank(dynamicObject.getString("jobno")));
    }

    /**
     * True for any value other than "0", including null, since "0".equals(null) is false.
     */
    private boolean checkSupplementNo() {
        String supplementNo = (String) this.getModel().getValue("supplement");
        return !"0".equals(supplementNo);
    }

}
