// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A property of a DynamicObjectType: a name, a Java type and the value a new object starts with. */
public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final Class<?> propertyType;
    private final Object defaultValue;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String alias;

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** Column name in the table, as the metadata gives it; the property name when none is given. */
    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The property's position in its type. */
    @Override
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    /** A field without a column is not stored. */
    @Override
    public boolean isDbIgnore() {
        return getAlias().isEmpty();
    }

    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }
}
