// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotEmpty(Collection<?> coll) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(coll);
    }
}
