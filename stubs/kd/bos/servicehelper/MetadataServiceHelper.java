// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }
}
