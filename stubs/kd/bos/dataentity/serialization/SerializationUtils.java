// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** JSON text of plain values (fastjson); map keys are written as strings. */
public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteNonStringKeyAsString);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            Object parsed = JSON.parse(json);
            // a JSON object asked for as a Map comes back as a plain HashMap (a LinkedHashMap), as callers cast it
            if (parsed == null || (type.isInstance(parsed) && !(type.isInterface() && parsed instanceof Map))) {
                return (T) parsed;
            }
            if (parsed instanceof Map && Map.class.isAssignableFrom(type)) {
                Map<Object, Object> map = type.isInterface() ? new LinkedHashMap<>() : (Map<Object, Object>) create(type);
                map.putAll((Map<?, ?>) parsed);
                return (T) map;
            }
            if (parsed instanceof Collection && Collection.class.isAssignableFrom(type)) {
                Collection<Object> coll = !type.isInterface() ? (Collection<Object>) create(type)
                        : Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
                coll.addAll((Collection<?>) parsed);
                return (T) coll;
            }
            throw new IllegalArgumentException("not a JSON " + type.getSimpleName() + ": " + json);
        }
        return JSON.parseObject(json, type);
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make a " + type.getName(), e);
        }
    }
}
