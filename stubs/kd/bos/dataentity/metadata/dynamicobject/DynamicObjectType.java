// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;
    private String alias;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Finds a property by name; "entry.field" looks into the entry's row type. */
    @SuppressWarnings("unchecked")
    public <T extends IDataEntityProperty> T getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p == null && name != null && name.endsWith("_id")
                && properties.get(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp) {
            return (T) ((kd.bos.entity.property.BasedataProp) properties.get(name.substring(0, name.length() - 3))).getRefIdProp();
        }
        if (p == null && name != null && name.contains(".")) {
            int dot = name.indexOf('.');
            IDataEntityProperty head = properties.get(name.substring(0, dot));
            if (head instanceof kd.bos.entity.property.EntryProp) {
                return ((kd.bos.entity.property.EntryProp) head).getItemType().getProperty(name.substring(dot + 1));
            }
        }
        return (T) p;
    }

    public <T extends IDataEntityProperty> T findProperty(String name) {
        return getProperty(name);
    }

    public void registerProperty(DynamicProperty property) {
        properties.removeIf(p -> p.getName().equals(property.getName()));
        property.setParent(this);
        properties.add(property);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** Table name, as the metadata gives it. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
