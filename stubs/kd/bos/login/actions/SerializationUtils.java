// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
