// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.get().find(entity, filters)) {
            if (Store.get().delete(entity, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
