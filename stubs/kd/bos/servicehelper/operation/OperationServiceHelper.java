// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String key, String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.run(key, entity, objects, option);
    }

    /** Runs the operation on stored records by pk; a pk with no record is an error. */
    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadSingle(entity, pk);
            if (obj == null) {
                missing.add(pk);
            } else {
                objects.add(obj);
            }
        }
        OperationResult result = Operations.run(key, entity, objects.toArray(new DynamicObject[0]), option);
        for (Object pk : missing) {
            result.addError(new OperateErrorInfo("No record " + pk + " of " + entity, pk));
        }
        return result;
    }
}
