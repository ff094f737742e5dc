// Stand-in for the platform's PageCache: text values per page, kept until RootPageCache clears the page.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) {
        Map<String, String> page = PAGES.get(pageId);
        return page == null ? null : page.get(key);
    }

    @Override
    public void put(String key, String value) {
        PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    static void clear(String pageId) {
        PAGES.remove(pageId);
    }
}
