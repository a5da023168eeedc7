// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * The base of an operation plug-in: the operations a form declares in the metadata
 * ("operations": {KEY: {"opPlugins": [class, ...]}}) run these, in order, on the records the operation acts on.
 * beforeExecuteOperationTransaction may cancel the whole operation with a message; beginOperationTransaction does
 * the work (a standard operation's own work, such as the status change and save of audit, follows it);
 * afterExecuteOperationTransaction hears the records the operation succeeded on.
 */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;
    private String operationKey;

    public void init(String operationKey, OperateOption option, OperationResult operationResult) {
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
