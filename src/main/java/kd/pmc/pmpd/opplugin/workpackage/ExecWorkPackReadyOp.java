/*
 * Handles the ready and cancel-ready operations on execution work packages by setting the isready
 * flag. Each package is checked and then saved on its own. A failing package gets an error and
 * keeps its flag.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 就绪（ready）与取消就绪（cancelready）执行工作包：就绪的执行工作包才能生成工单。
 * 就绪需已获取项目号且有已匹配工卡的行；已生成工单的执行工作包不能取消就绪
 */
public class ExecWorkPackReadyOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any key other than "ready" is treated as cancel-ready.
        boolean ready = "ready".equals(e.getOperationKey());
        for (DynamicObject workPack : e.getDataEntities()) {
            String error = ready ? checkReady(workPack) : checkCancelReady(workPack);
            if (error != null) {
                this.getOperationResult().addError(new OperateErrorInfo(error, workPack.getPkValue()));
                continue;
            }
            workPack.set("isready", ready);
            SaveServiceHelper.save(new DynamicObject[]{workPack});
        }
    }

    private static String checkReady(DynamicObject workPack) {
        // Ready requires, in this order: not already ready, a project id, and at least one row
        // with a matched job card.
        if (workPack.getBoolean("isready")) {
            return ResManager.loadKDString("执行工作包已就绪。", "ExecWorkPackReadyOp_0", "mmc-pmpd-opplugin");
        }
        if (workPack.getLong("project_id") == 0L) {
            return ResManager.loadKDString("执行工作包未获取项目号，不能就绪。", "ExecWorkPackReadyOp_1", "mmc-pmpd-opplugin");
        }
        // A single matched row is enough; unmatched rows do not block readiness.
        boolean hasJobCard = workPack.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> row.getDynamicObject("jobcard") != null);
        return hasJobCard ? null : ResManager.loadKDString("执行工作包没有已匹配工卡的行，不能就绪。", "ExecWorkPackReadyOp_2", "mmc-pmpd-opplugin");
    }

    private static String checkCancelReady(DynamicObject workPack) {
        if (!workPack.getBoolean("isready")) {
            return ResManager.loadKDString("执行工作包未就绪。", "ExecWorkPackReadyOp_3", "mmc-pmpd-opplugin");
        }
        // Blocks cancel when a row has a work order number and the status helper returns false for
        // its customer job card. Rows whose card status makes the helper return true do not count.
        boolean hasWorkOrder = workPack.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> StringUtils.isNotBlank(row.getString("jobno"))
                        && !WorkPackageUtils.checkCustomerWorkCardStatus(row.getString("customer_jobcardstatus")));
        return hasWorkOrder ? ResManager.loadKDString("执行工作包已生成工单，不能取消就绪。", "ExecWorkPackReadyOp_4", "mmc-pmpd-opplugin") : null;
    }
}
