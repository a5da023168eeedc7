// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

/**
 * A map of values under a DynamicObjectType. A basedata field holds the referenced object (a pk set on
 * it is loaded from the store when read); "field_id" reads its pk. An entry holds a collection of rows.
 * Properties the type does not declare are added as they are set; a dotted name reads through basedata.
 */
public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Marks a "field_id" property that a type lists beside its basedata field: it reads and sets the field's pk. */
    public interface RefId {
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if ((p == null || p instanceof RefId) && name.endsWith("_id")) {
            String field = name.substring(0, name.length() - 3);
            if (type.getProperties().get(field) instanceof BasedataProp) {
                Object ref = values.get(field);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : (ref == null ? 0L : ref);
            }
        }
        if (p instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        Object v = values.get(name);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = Store.get().loadSingle(((BasedataProp) p).getBaseEntityId(), v);
            if (ref != null) {
                values.put(name, ref);
            }
            return ref;
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null || p instanceof RefId) {
            if (name.endsWith("_id") && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            Class<?> cls = value == null ? Object.class : value.getClass();
            type.registerProperty(new DynamicProperty(name, cls, null));
        } else if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = isEmptyPk(value) ? null : Store.normalizePk(value);
        } else if (p instanceof EntryProp && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        }
        values.put(name, value);
        state.markChanged(name);
    }

    private static boolean isEmptyPk(Object pk) {
        return (pk instanceof Number && ((Number) pk).longValue() == 0) || "".equals(pk) || "0".equals(pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString());
    }

    public long getLong(int index) {
        return toBig(get(index)).longValue();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toBig(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBig(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBig(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null && type.getProperty(name) == null && name.indexOf('.') > 0) {
            // a dotted name reads the entry through basedata, as get does
            Object through = get(name);
            if (through instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) through;
            }
        }
        if (v == null) {
            IDataEntityProperty p = type.getProperty(name);
            DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(name);
            v = new DynamicObjectCollection(itemType, this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    private static BigDecimal toBig(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toBig(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
