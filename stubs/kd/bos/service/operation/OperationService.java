// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The operation service other apps reach by dispatch: it runs an operation on stored records. */
public class OperationService {
    /** Runs the operation and gives its OperationResult as text. */
    public String invokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return DataEntitySerializer.serializerToString(OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option));
    }
}
