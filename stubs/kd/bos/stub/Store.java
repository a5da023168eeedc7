// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/** The in-memory store of the process: records by entity number and pk. Records are copied in and out. */
public final class Store {
    private static final Store INSTANCE = new Store();
    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public static Object normalizePk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    /** The records of an entity; a form that edits another form's entity reads and writes that entity's records. */
    private synchronized Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Metadata.dataEntity(entity), k -> new LinkedHashMap<>());
    }

    /** Saves a copy of the record; a record without a pk gets one from the id counter (and base data its masterid). */
    public synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (normalizePk(obj.getPkValue()) == null || Long.valueOf(0L).equals(normalizePk(obj.getPkValue()))) {
            obj.set("id", ID.genLongId());
        }
        // base data saved without a master is its own master
        if (obj.containsProperty("masterid") && obj.getLong("masterid") == 0L && "base".equals(Metadata.type(entity))) {
            obj.set("masterid", obj.getPkValue());
        }
        fillIds(obj);
        if (obj.containsProperty("createtime") && obj.get("createtime") == null) {
            obj.set("createtime", new Date());
        }
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().setDirty(false);
        table(entity).put(normalizePk(obj.getPkValue()), copy(obj, true));
        return obj;
    }

    private static void fillIds(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", ID.genLongId());
                    }
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    fillIds(row);
                }
            }
        }
    }

    public synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(normalizePk(pk)) != null;
    }

    public synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject stored = table(entity).get(normalizePk(pk));
        return stored == null ? null : copy(stored, false);
    }

    /** Copies of the records of an entity that the filters select, in the order they were first saved. */
    public synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = copy(stored, false);
            if (QFilter.matchesAll(obj, filters)) {
                list.add(obj);
            }
        }
        return list;
    }

    public synchronized boolean contains(String entity, Object pk) {
        return table(entity).containsKey(normalizePk(pk));
    }

    /**
     * A copy of the record. Going into the store a basedata field keeps only the pk of its record, so
     * that a later read finds the record as it is then; an entry is copied row by row.
     */
    public static DynamicObject copy(DynamicObject src, boolean toStore) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if (toStore && p instanceof EntryProp && "".equals(((EntryProp) p).getItemType().getAlias())) {
                continue; // an entry declared with an empty table is not stored
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    rows.add(copy(row, toStore));
                }
            } else if (p instanceof BasedataProp) {
                dst.set(p.getName(), src.get(p.getName() + "_id"));
            } else {
                Object value = src.get(p.getName());
                if (toStore && value instanceof Long && p.getPropertyType() == Date.class) {
                    // a date column keeps a time given in milliseconds as a date
                    value = new Date((Long) value);
                }
                dst.set(p.getName(), value);
            }
        }
        dst.getDataEntityState().setFromDatabase(!toStore);
        dst.getDataEntityState().setDirty(false);
        return dst;
    }
}
