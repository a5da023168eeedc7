// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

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

    private DynamicProperty refIdProp;

    /** The "field_id" property: the pk of the referenced record, read and set through this field. */
    public DynamicProperty getRefIdProp() {
        if (refIdProp == null) {
            BasedataProp owner = this;
            refIdProp = new RefIdProperty(getName() + "_id") {
                @Override
                public int getOrdinal() {
                    return owner.getOrdinal();
                }
            };
            refIdProp.setParent(getParent());
            refIdProp.setAlias(getAlias() + "id");
        }
        return refIdProp;
    }

    private static class RefIdProperty extends DynamicProperty implements DynamicObject.RefId {
        RefIdProperty(String name) {
            super(name, Object.class, null);
        }
    }
}
