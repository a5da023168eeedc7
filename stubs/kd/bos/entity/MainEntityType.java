// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** The type of a form's main entity, read from the app's metadata. */
public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The main entity under its own name, then every entry and sub-entry under theirs. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        collect(this, map);
        return map;
    }

    private static void collect(EntityType type, Map<String, EntityType> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                map.put(p.getName(), ((EntryProp) p).getItemType());
                collect(((EntryProp) p).getItemType(), map);
            }
        }
    }

    /** The type to load the fields given with: the whole type, which holds every one of them. */
    public EntityType getSubEntityType(java.util.Collection<String> fields) {
        return this;
    }
}
