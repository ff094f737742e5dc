// Stand-in for the platform's RootPageCache: clears pages (their views and page caches) one by one, as a root page with
// its children, or by session; and keeps the root pages waiting for a delayed clear.
package kd.bos.mvc.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class RootPageCache {
    private static final Set<String> DELAY_CLEAR_PAGE_IDS = ConcurrentHashMap.newKeySet();

    public static void addDelayClearPageId(String pageId) { DELAY_CLEAR_PAGE_IDS.add(pageId); }
    public static boolean isExistDelayClearPageId(String pageId) { return DELAY_CLEAR_PAGE_IDS.contains(pageId); }
    public static void removeDelayClearPageId(String pageId) { DELAY_CLEAR_PAGE_IDS.remove(pageId); }

    public static void clearPageCache(String pageId) {
        SessionManager.removeView(pageId);
        PageCache.clear(pageId);
    }

    public static void clearRootCahe(String rootPageId) {
        clearRootChildrenCahe(rootPageId);
        clearPageCache(rootPageId);
    }

    public static void clearRootChildrenCahe(String rootPageId) {
        clear(p -> rootPageId.equals(p.getRootPageId()) && !rootPageId.equals(p.getPageId()));
    }

    public static void clearSessionPageCache(String sessionId) {
        clear(p -> sessionId.equals(p.getSessionId()));
    }

    private static void clear(Predicate<FormShowParameter> which) {
        for (IFormView view : SessionManager.getViews()) {
            if (which.test(view.getFormShowParameter())) {
                clearPageCache(view.getPageId());
            }
        }
    }
}
