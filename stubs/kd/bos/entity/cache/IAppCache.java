// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
