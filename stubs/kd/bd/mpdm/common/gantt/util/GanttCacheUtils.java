// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.IPageCache;

/**
 * Values of a gantt page under "dataModelType_key": strings in the page cache, objects in GanttBigObjectCache.
 * Loading the gantt writes the page id into the page cache, so the objects are found from the page cache.
 */
public final class GanttCacheUtils {
    private static final String PAGE_ID = "ganttPageId";

    private GanttCacheUtils() {
    }

    public static void cacheBigObject(String pageId, String key, Object value) {
        GanttBigObjectCache.put(pageId, key, value);
    }

    public static void cacheWithDataModel(IPageCache pageCache, String dataModelType, String key, String value) {
        pageCache.put(dataModelType + "_" + key, value);
    }

    public static String getCacheWithDataModel(IPageCache pageCache, String dataModelType, String key) {
        return pageCache.get(dataModelType + "_" + key);
    }

    public static void cacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key, Object value) {
        GanttBigObjectCache.put(pageId(pageCache), dataModelType + "_" + key, value);
    }

    public static Object getCacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key) {
        return GanttBigObjectCache.get(pageId(pageCache), dataModelType + "_" + key);
    }

    static void bindPage(IPageCache pageCache, String pageId) {
        pageCache.put(PAGE_ID, pageId);
    }

    private static String pageId(IPageCache pageCache) {
        String pageId = pageCache.get(PAGE_ID);
        if (pageId == null) {
            throw new IllegalStateException("no gantt is loaded on this page");
        }
        return pageId;
    }
}
