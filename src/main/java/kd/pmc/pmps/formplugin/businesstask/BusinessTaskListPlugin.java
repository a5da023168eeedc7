/*
 * Intercepts the taskreport operation on the business task list and opens a business task report
 * bill for the selected task in a new main tab. Three checks run first, in this order: more than
 * one selected row is rejected, the row's bill status must be C, and the current user must be the
 * task's responsible person. Each failed check shows a message and no form opens. The task's
 * primary key is passed to the report form as the taskpkid custom parameter.
 */
package kd.pmc.pmps.formplugin.businesstask;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessTaskListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        // Only the taskreport key is handled, and every other operation passes through untouched.
        switch (operationKey) {
            case "taskreport"://商机汇报
                showTaskReportPage(args);
                break;
            default:
                break;
        }
    }

    private void showTaskReportPage(BeforeDoOperationEventArgs args) {

        //ListSelectedRowCollection单据状态
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Multi-row selections only get a message, and the report is built from the first selected
        // row alone.
        if (listSelectedData.size() > 1) {
            this.getView().showMessage(ResManager.loadKDString("请勿选择多行操作。",		// 选择多行时提示
                    "BusinessTaskListPlugin_0", "mmc-pmpd-formplugin", new Object[] {}));				// 选择多行时提示

        } else {
            String billStatus = listSelectedData.get(0).getBillStatus();
            // Only status C passes, and any other status, for example A, shows the message and
            // stops.
            if (!"C".equals(billStatus)) {
                this.getView().showMessage(ResManager.loadKDString("只有已审核的任务才能进行汇报。",		// 未审核的状态不能汇报 并提示
                        "BusinessTaskListPlugin_1", "mmc-pmpd-formplugin", new Object[] {}));				// 未审核的状态不能汇报 并提示
                return;
            }

            // 查看当前用户
            long userid = RequestContext.get().getCurrUserId();

            // 当前用户与任务中负责人对比
            Object id = listSelectedData.get(0).getPrimaryKeyValue();
            // The task is loaded by primary key so that its responsible person can be read.
            DynamicObject businesstask = BusinessDataServiceHelper.loadSingle(id, "pmps_businesstask");
            Long responspersonid = (Long) businesstask.getDynamicObject("responsperson").getPkValue();

            // The primitive userid is compared with the unboxed responsible person id, so equal
            // numbers match, and a different user gets the message.
            if (userid != responspersonid) {
                // 没有权限
                this.getView().showMessage(ResManager.loadKDString("当前用户无商机汇报权限。",		// 没有权限
                        "BusinessTaskListPlugin_2", "mmc-pmpd-formplugin", new Object[] {}));				// 没有权限
                return;
            }

            BillShowParameter billShowParameter = new BillShowParameter();
            // BusinessTaskReportEditPlugin reads this taskpkid in beforeBindData to prefill the
            // business and the task.
            billShowParameter.setCustomParam("taskpkid", listSelectedData.get(0).getPrimaryKeyValue());
            billShowParameter.setFormId("pmps_businesstaskreport");
            billShowParameter.setCaption(ResManager.loadKDString("商机任务汇报单",		// 标题
                    "BusinessTaskListPlugin_3", "mmc-pmpd-formplugin", new Object[] {}));  // 标题
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
    }
}
