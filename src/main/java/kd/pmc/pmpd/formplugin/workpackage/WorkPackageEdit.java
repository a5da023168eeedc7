/*
 * Edit-form behaviour for a work package bill and its entryentity rows. Toolbar items open a
 * sequence dialog, the difference report list or the work order list, and closedCallBack applies
 * their results by moving rows, applying picked job cards or refreshing. Row moves and
 * resequencing are saved quietly right away. Each operation that returns a result records a change
 * type in the page cache through WorkPackUtils.addDataChangeType. When the form is shown inside a
 * parent form in view status, its entries are disabled and its toolbar hidden.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.helper.control.EntryGridHelper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;

/**
 * <pre>
 *     工作包编辑
 * </pre>
 *
 */
@SuppressWarnings("unused")
public class WorkPackageEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // New data with one or no rows is left as is. With deleteDefaultRows true, all rows are
        // removed. Otherwise only the first row is kept; for example, 3 rows give range(1, 3),
        // which is [1, 2], and rows 1 and 2 are deleted.
        if (entryRowCount > 1) {
            if (ObjectConverterWrapper.getBoolean(this.getView().getFormShowParameter().getCustomParam("deleteDefaultRows"))) {
                this.getModel().deleteEntryData("entryentity");
            } else {
                this.getModel().deleteEntryRows("entryentity", IntStream.range(1, entryRowCount).toArray());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVisibleByParentViewStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("auxiliarycode".equals(name)) {
            // A manual edit of auxiliarycode marks the record's fieldsource as manual.
            this.getModel().setValue("fieldsource", "manual");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_adjustseq".equals(itemKey)) {
            // The callback id "entryentity" is matched in closedCallBack to apply the chosen
            // sequence number.
            WorkPackageUtils.showSequenceConfigurationForm(getView(), "entryentity", new CloseCallBack(this, "entryentity"));
        } else if ("bar_view_diffreport".equals(itemKey)) {
            // Opens the difference report list for this package's id and passes on this form's
            // custom parameters. Its btnok result comes back in closedCallBack.
            WorkPackUtils.viewDifferenceReport(this, ObjectConverterWrapper.getLong(this.getModel().getValue("id")), null, this.getView().getFormShowParameter().getCustomParams());
        } else if ("bar_generatemroorder".equals(itemKey)) {
            // 生成工单
            showGenWorkOrderForm(this.getModel().getValue("id"), true);
        } else if ("bar_workpkg_genwokordret".equals(itemKey)) {
            // 修改工单
            showGenWorkOrderForm(this.getModel().getValue("id"), false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Before match, unsaved changes are saved without a message. A failed save cancels match
        // and shows why, so match only runs against saved data.
        if ("match".equals(formOperate.getOperateKey()) && this.getModel().getDataChanged()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isshowmessage", "false");
            OperationResult operationResult = getView().invokeOperation("save", operateOption);
            if (!operationResult.isSuccess()) {
                args.setCancel(true);
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Operations that return no result leave the change flags untouched.
        if (operationResult == null) {
            return;
        }
        // Every operation with a result records "other", even a failed one. A successful delete
        // also records "delete".
        setDataChangedFlag();
        if ("match".equals(operateKey) && operationResult.isSuccess()) {
            // Reloads the bill so it shows what match wrote.
            this.getView().invokeOperation("refresh");
        } else if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            setDataChangedFlag("delete");
        }
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        // Each move is saved at once through saveWithSuccessNotification.
        saveWithSuccessNotification(ResManager.loadKDString("上移成功。", "WorkPackageEdit_0", "mmc-pmpd-formplugin", new Object[0]));
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        saveWithSuccessNotification(ResManager.loadKDString("下移成功。", "WorkPackageEdit_1", "mmc-pmpd-formplugin", new Object[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("entryentity".equals(actionId) && returnData instanceof Integer) {
            // The dialog returns a 1-based sequence number, and the grid move takes a 0-based
            // index. For example, 3 becomes 2, and all selected rows are moved there.
            int targetSeq = (Integer) returnData - 1;
            EntryGrid entryGrid = this.getControl(actionId);
            int[] selectRows = entryGrid.getSelectRows();
            EntryGridHelper.batchMoveEntryRow(this.getView(), actionId, selectRows, targetSeq);
            saveWithSuccessNotification(ResManager.loadKDString("调整序号成功。", "WorkPackageEdit_2", "mmc-pmpd-formplugin", new Object[0]));
        } else if ("report".equals(actionId) && returnData instanceof Map) {
            // The map comes from the difference report list's btnok, as report id to entry id.
            @SuppressWarnings("unchecked")
            Map<String, Long> returnMap = (Map<String, Long>) returnData;
            DynamicObject workPackage = this.getModel().getDataEntity(true);
            boolean success = WorkPackUtils.handleSelectedWorkCard(returnMap, workPackage);
            // The change flag, the success notification and the view update happen only when the
            // picked cards were applied.
            if (success) {
                setDataChangedFlag();
                this.getView().showSuccessNotification(ResManager.loadKDString("工卡选择匹配成功。", "WorkPackageEdit_3", "mmc-pmpd-formplugin", new Object[0]));
                this.getView().updateView("entryentity");
            }
        } else if ("generateWorkOrder".equals(actionId)) {
            // The bill is refreshed whatever the work order list returned.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 设置数据改变标志
     *
     * @param changeType 数据改变类型
     */
    private void setDataChangedFlag(String changeType) {
        WorkPackUtils.addDataChangeType(this.getPageCache(), changeType);
    }

    /**
     * 设置数据改变标志
     */
    private void setDataChangedFlag() {
        setDataChangedFlag("other");
    }

    /**
     * 保存并提示成功消息
     *
     * @param successNotification 成功提示消息
     */
    private void saveWithSuccessNotification(String successNotification) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        // Saves quietly after each move or resequence. The success notification is shown only when
        // the save succeeds; otherwise the save result is shown.
        OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
        // A null result is treated as success, so the notification is still shown.
        if (operationResult != null && !operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }
        this.getView().showSuccessNotification(successNotification);
    }

    /**
     * 根据父视图状态设置可用与可见
     */
    private void setVisibleByParentViewStatus() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        String entityTypeId = formShowParameter.getFormConfig().getEntityTypeId();
        // When the shown form id equals its entity type id, the parent status is not checked. Only
        // a form with another id reads the parent's status.
        if (StringUtils.equals(formId, entityTypeId)) {
            return;
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            OperationStatus status = parentView.getFormShowParameter().getStatus();
            // Only the parent's VIEW status locks the entries and hides the toolbar. Other
            // statuses leave them as bound.
            if (status == OperationStatus.VIEW) {
                this.getView().setEnable(Boolean.FALSE, "entryentity");
                this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
            }
        }
    }

    /**
     * 显示生成工单窗口
     *
     * @param id 工作包id
     */
    private void showGenWorkOrderForm(Object id, boolean gen) {
        Object[] ids = {id};
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmpd_exepkg_workorder", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "generateWorkOrder"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The single package id is sent as a JSON array under sortedIds.
        showParameter.setCustomParam("sortedIds", SerializationUtils.toJsonString(ids));
        showParameter.setLookUp(false);

        if(gen){
            // newtask is set to "1" only when generating, not when modifying, so the list can tell
            // the two uses apart.
            showParameter.setCustomParam("newtask", "1");
        }
        // The close callback "generateWorkOrder" makes closedCallBack refresh this bill when the
        // list closes.
        showParameter.setCustomParam("manageid", this.getModel().getValue("manageid"));
        this.getView().showForm(showParameter);
    }
}
