/*
 * Operation that sets or clears the needs-estimate flag on main resource plans. Plans already in
 * the target state are reported and skipped; the others are changed and saved together.
 */
package kd.pmc.pmpd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检修主资源计划取消工时估算（cancelestimate）与撤销取消（uncancelestimate）：改写“需工时估算”标识 isestimate
 */
public class ResourcePlanEstimateOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project name for ResManager strings, not an entity.
     */
    private static final String PROJECT = "mmc-pmpd-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Uncancel targets true, and any other key targets false.
        boolean estimate = "uncancelestimate".equals(e.getOperationKey());
        List<DynamicObject> done = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject plan : e.getDataEntities()) {
            // A plan already in the target state is an error. For example, cancelling a plan whose
            // isestimate is already false reports that estimating is already cancelled.
            if (plan.getBoolean("isestimate") == estimate) {
                String msg = estimate
                        ? ResManager.loadKDString("%s：该检修主资源计划已需进行工时估算。", "ResourcePlanEstimateOp_0", PROJECT)
                        : ResManager.loadKDString("%s：该检修主资源计划已取消工时估算。", "ResourcePlanEstimateOp_1", PROJECT);
                getOperationResult().addError(new OperateErrorInfo(String.format(msg, plan.getString("billno")), plan.getPkValue()));
                continue;
            }
            plan.set("isestimate", estimate);
            done.add(plan);
        }
        // Only the plans that were changed are saved.
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
    }
}
