/*
 * Edits a contract work package and records in the page cache which kinds of data changed. The
 * toolbar item bar_show_contractlist hands the contract and customer ids to
 * WorkPackUtils.getContractInfo. A list selection returned under action contractno is saved into
 * the data entity, the contract fields are reloaded, and change type other is recorded. A
 * successful generateexecworkpkg operation records executeworkpack instead. Whatever was recorded
 * goes back to the parent form when this form closes.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;
import kd.pmc.pmpd.formplugin.utils.BillModelUtils;

/**
 * 合同工作包编辑表单插件
 */

public class ContractWorkPackageEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //显示客户签订的合同信息
        if ("bar_show_contractlist".equals(itemKey)){
            // The unboxing cast needs contractid to hold a non-null Long, or it throws.
            long contractId = (long) getModel().getValue("contractid");
            // customerId comes from the custom parameters the opener set when showing this form.
            long customerId = ObjectConverterWrapper.getLong(getView().getFormShowParameter().getCustomParam("customerId"));
            WorkPackUtils.getContractInfo(this,customerId,contractId);
        }
    }

    /**
     * 监听操作“生成执行工作包”，操作成功后，更新工作包信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Failed runs record nothing, so the parent is not told about work packages that were not
        // generated.
        if ("generateexecworkpkg".equals(args.getOperateKey()) &&
                args.getOperationResult().isSuccess()){
            WorkPackUtils.addDataChangeType(this.getPageCache(), "executeworkpack");
        }
    }


    /**
     * 监听合同编号字段事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A child form that closed without returning data leaves the contract untouched.
        if (Objects.isNull(returnData)){
            return;
        }
        String actionId = event.getActionId();
        if ("contractno".equals(actionId)){
            if (returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used; any others are ignored.
                ListSelectedRow listSelectedRow = listSelectedRows.get(0);
                // 保存合同信息
                WorkPackUtils.saveContractInfo(getModel().getDataEntity(true),listSelectedRow);
                // Runs after saving so the reload picks up the contract values just written.
                refreshContractInfo();
                WorkPackUtils.addDataChangeType(this.getPageCache(), "other");
            }
        }
    }

    /**
     * 刷新合同信息，并提示成功
     */
    private void refreshContractInfo(){
        // The callback redraws contractid, contractno and entryentity so the view shows the
        // reloaded values.
        BillModelUtils.reloadFields((IBillModel) getModel(), WorkPackUtils.getContractInfoFields(), ()-> {
            this.getView().updateView("contractid");
            this.getView().updateView("contractno");
            this.getView().updateView("entryentity");
        });
        getView().showSuccessNotification(ResManager.loadKDString("合同信息获取成功。",
                "ContractWorkPackageEdit_0", "mmc-pmpd-formplugin"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, so the parent gets the cached change types however the form is
        // left.
        getView().returnDataToParent(WorkPackUtils.getDataChangeType(this.getPageCache()));
    }
}
