// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/** The cache of one page: every PageCache made with the same page id sees the same values. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
        values = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Values are kept as they are put, so there is nothing left to save. */
    @Override
    public void saveChanges() {
    }
}
