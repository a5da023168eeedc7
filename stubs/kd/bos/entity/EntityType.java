// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType(String name) {
        super(name);
        displayName = new LocaleString(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
