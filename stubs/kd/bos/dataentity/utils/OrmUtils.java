// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** The entity type of a plain Java class: it is named by the class. */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }
}
