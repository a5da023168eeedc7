// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    /** Saves the objects as they are; new ones get their pk. */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Operations.touch(obj);
            Store.get().save(obj);
        }
        return objects;
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.run("save", objects);
    }
}
