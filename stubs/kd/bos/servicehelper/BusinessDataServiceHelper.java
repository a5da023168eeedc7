// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/** Loads whole records from the store; a select list only names what the caller reads. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.entityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.get().find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.get().loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().loadSingle(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Store.get().find(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every cache variant in this stub reads the store afresh on each call, with no cache in
     * between, unlike the platform, whose cache variants can return a record held from an earlier
     * read.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.get().find(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, Metadata.entityType(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadSingle(type.getName(), pk);
            if (obj != null) {
                map.put(obj.getPkValue(), obj);
            }
        }
        return map;
    }
}
