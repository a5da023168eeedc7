// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void saveChanges();
}
