// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
