/*
 * Operation plugin that, inside the operation's transaction, checks each selected clue, finds the
 * record with the same bill number in the paired clue entity, sets both to the new status, and
 * saves every changed record in one update. A clue in the wrong state gets an error on the
 * operation result and is skipped, while the other clues still change.
 */
package kd.pmc.pmps.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 线索关闭（closeoff）与重新打开（openon）：线索领取与同一单据编号的线索管理一起改线索状态，
 * 关闭时线索状态改为 4（已关闭）并把原状态记入 precluestatus，打开时恢复为原状态（无原状态时为待分配 2）。
 */
public class ClueCloseOp extends AbstractOperationServicePlugIn {

    private static final String CLOSED = "4";

    private static final String PENDING = "2";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean close = "closeoff".equals(e.getOperationKey());
        List<DynamicObject> done = new ArrayList<>(e.getDataEntities().length * 2);
        for (DynamicObject clue : e.getDataEntities()) {
            // The check rejects closing a clue that is already closed and opening one that is not
            // closed; comparing the close flag with the closed test covers both cases.
            if (close == CLOSED.equals(clue.getString("cluestatus"))) {
                String msg = close ? ResManager.loadKDString("%s：线索已关闭。", "ClueCloseOp_0", "mmc-pmps-opplugin")
                        : ResManager.loadKDString("%s：只有已关闭的线索可以打开。", "ClueCloseOp_1", "mmc-pmps-opplugin");
                getOperationResult().addError(new OperateErrorInfo(String.format(msg, clue.getString("billno")), clue.getPkValue()));
                continue;
            }
            String entity = clue.getDataEntityType().getName();
            // A clue from any entity other than pmps_clue pairs with pmps_clue; when no matching
            // record is found, only the selected clue changes.
            DynamicObject pair = BusinessDataServiceHelper.loadSingle("pmps_clue".equals(entity) ? "pmps_clueget" : "pmps_clue",
                    "precluestatus, cluestatus", new QFilter[]{new QFilter("billno", "=", clue.getString("billno"))});
            // Read before any set, so the selected clue's status from before this operation is
            // written as precluestatus on both records, the paired one included.
            String status = clue.getString("cluestatus");
            // Example: closing a clue with status 3 gives cluestatus 4 and precluestatus 3;
            // reopening it restores 3, or 2 if precluestatus is blank, and precluestatus then
            // holds 4.
            String next = close ? CLOSED : StringUtils.isBlank(clue.getString("precluestatus")) ? PENDING : clue.getString("precluestatus");
            for (DynamicObject obj : pair == null ? new DynamicObject[]{clue} : new DynamicObject[]{clue, pair}) {
                obj.set("precluestatus", status);
                obj.set("cluestatus", next);
                done.add(obj);
            }
        }
        // One update covers all accepted clues and their paired records.
        SaveServiceHelper.update(done.toArray(new DynamicObject[0]));
    }
}
