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

    public static void update(DynamicObject object) {
        update(new DynamicObject[] {object});
    }

    /**
     * Writes the objects. One that was not loaded but built from a pk changes only the fields set on it in
     * the stored record; an entry row so built changes the row with that pk in the record that holds it.
     */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj.getDataEntityState().getFromDatabase() || !merge(obj)) {
                save(new DynamicObject[] {obj});
            }
        }
    }

    private static boolean merge(DynamicObject part) {
        kd.bos.dataentity.metadata.IDataEntityType main = part.getDataEntityType();
        while (!(main instanceof kd.bos.entity.MainEntityType) && main.getParent() != null) {
            main = main.getParent();
        }
        String entity = main.getName();
        if (main == part.getDataEntityType()) {
            DynamicObject stored = Store.get().loadSingle(entity, part.getPkValue());
            if (stored == null) {
                return false;
            }
            copyChanged(part, stored);
            Store.get().save(stored);
            return true;
        }
        for (DynamicObject stored : Store.get().find(entity)) {
            DynamicObject row = findRow(stored, part.getDataEntityType().getName(), part.getPkValue());
            if (row != null) {
                copyChanged(part, row);
                Store.get().save(stored);
                return true;
            }
        }
        return true;
    }

    private static void copyChanged(DynamicObject from, DynamicObject to) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : from.getDataEntityState().getBizChangedProperties()) {
            if (!"id".equals(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    private static DynamicObject findRow(DynamicObject obj, String entry, Object pk) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (p.getName().equals(entry) && String.valueOf(Store.normalizePk(pk)).equals(String.valueOf(row.getPkValue()))) {
                        return row;
                    }
                    DynamicObject inner = findRow(row, entry, pk);
                    if (inner != null) {
                        return inner;
                    }
                }
            }
        }
        return null;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.run("save", objects);
    }
}
