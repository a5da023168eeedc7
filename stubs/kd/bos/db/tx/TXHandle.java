// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/** A transaction: the records of the store at its start, restored when it is rolled back. */
public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> before = new LinkedHashMap<>();
    private boolean rollback;

    TXHandle() {
        for (String entity : Metadata.formNumbers()) {
            before.put(entity, Store.get().find(entity));
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!rollback) {
            return;
        }
        synchronized (Store.get()) {
            for (Map.Entry<String, List<DynamicObject>> e : before.entrySet()) {
                for (DynamicObject now : Store.get().find(e.getKey())) {
                    Store.get().delete(e.getKey(), now.getPkValue());
                }
                for (DynamicObject record : e.getValue()) {
                    Store.get().save(record);
                }
            }
        }
    }
}
