// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    void saveChanges();
}
