// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

/** An entry: a collection of rows of its own type. */
public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
