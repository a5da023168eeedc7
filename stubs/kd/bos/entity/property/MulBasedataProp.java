// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

/** A multi-select reference: an entry whose rows hold the referenced record in "fbasedataid". */
public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, EntityType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
