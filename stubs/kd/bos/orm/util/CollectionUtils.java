// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> coll) {
        return org.apache.commons.collections4.CollectionUtils.isEmpty(coll);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return MapUtils.isEmpty(map);
    }
}
