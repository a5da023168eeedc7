// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One cache per app, shared by all threads of the process. */
public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
