// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Tracks where an object came from and which properties the user changed. */
public class DataEntityState {
    private final DynamicObject owner;
    private boolean fromDatabase;
    private final Set<String> bizChanged = new LinkedHashSet<>();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(boolean dirty) {
        if (!dirty) {
            bizChanged.clear();
        }
    }

    public void setDirty(kd.bos.dataentity.metadata.ISimpleProperty property, boolean dirty) {
        if (dirty) {
            bizChanged.add(property.getName().endsWith("_id") && owner.getDataEntityType().getProperties().get(property.getName()) == null
                    ? property.getName().substring(0, property.getName().length() - 3) : property.getName());
        } else {
            bizChanged.remove(property.getName());
        }
    }

    void markChanged(String name) {
        bizChanged.add(name);
    }

    public void setBizChanged(int ordinal, boolean changed) {
        List<IDataEntityProperty> props = owner.getDataEntityType().getProperties();
        String name = props.get(ordinal).getName();
        if (changed) {
            bizChanged.add(name);
        } else {
            bizChanged.remove(name);
        }
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (String name : bizChanged) {
            IDataEntityProperty p = owner.getDataEntityType().getProperty(name);
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }
}
