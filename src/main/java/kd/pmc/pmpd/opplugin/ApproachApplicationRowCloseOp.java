/*
 * Operation that closes or reopens selected rows of an approach application in the same
 * transaction. Selected entry ids come from the selectedEntryIds option. Each bill is checked as a
 * whole; only bills with no errors get their rows changed and are saved.
 */
package kd.pmc.pmpd.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 进场申请整行关闭（rowclose）与撤销整行关闭（rowunclose）：改写界面选中的分录行（selectedEntryIds）的行关闭状态
 * rowclosestatus（A 正常，B 已关闭）。
 */
public class ApproachApplicationRowCloseOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any key other than rowclose is handled as an unclose.
        boolean close = "rowclose".equals(e.getOperationKey());
        // A missing option becomes an empty list, so every bill then reports that nothing was
        // selected.
        List<?> ids = SerializationUtils.fromJsonString(getOption().getVariableValue("selectedEntryIds", "[]"), List.class);
        List<DynamicObject> done = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject bill : e.getDataEntities()) {
            List<String> errors = new ArrayList<>(1);
            List<DynamicObject> rows = new ArrayList<>(ids.size());
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // An id matches either as the same value or in its string form.
                if (!ids.contains(row.getPkValue()) && !ids.contains(String.valueOf(row.getPkValue()))) {
                    continue;
                }
                // An error arises when the row is already in the target state: closing a B row or
                // reopening an A row. The row is still collected, but the error blocks the whole
                // bill.
                if (close == "B".equals(row.getString("rowclosestatus"))) {
                    errors.add(String.format(close ? ResManager.loadKDString("第%s行已关闭。", "ApproachApplicationRowCloseOp_0", "mmc-pmpd-opplugin")
                            : ResManager.loadKDString("第%s行未关闭。", "ApproachApplicationRowCloseOp_1", "mmc-pmpd-opplugin"), row.getInt("seq")));
                }
                rows.add(row);
            }
            // A bill with none of the selected rows is reported instead of being saved unchanged.
            if (rows.isEmpty()) {
                errors.add(ResManager.loadKDString("请选择要执行的数据。", "ApproachApplicationRowCloseOp_2", "mmc-pmpd-opplugin"));
            }
            for (String error : errors) {
                getOperationResult().addError(new OperateErrorInfo(bill.getString("billno") + "：" + error, bill.getPkValue()));
            }
            // All-or-nothing per bill: one bad row leaves every row of that bill unchanged.
            if (errors.isEmpty()) {
                rows.forEach(row -> row.set("rowclosestatus", close ? "B" : "A"));
                done.add(bill);
            }
        }
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
    }
}
