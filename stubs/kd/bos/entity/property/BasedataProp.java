// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference to a record of another entity; the value is the referenced object. */
public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
