// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }

    /** The whole entity type: it holds every field that a sub type could select. */
    public static MainEntityType getSubDataEntityType(String number, java.util.Collection<String> fields) {
        return Metadata.entityType(number);
    }
}
