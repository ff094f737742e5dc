// Stand-in for the platform's SessionManager: finds the views of open pages. They live in one page registry that
// outlives the request (like the platform's distributed page cache) until RootPageCache clears them; being live
// objects, there is no per-request state to mark, commit or reset.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }
    public static void reset() { }
    public void setRequestThread(boolean requestThread) { }
    public void commitCache() { }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    public void putView(IFormView view) { VIEWS.put(view.getPageId(), view); }
    public static void removeView(String pageId) { VIEWS.remove(pageId); }
    public static List<IFormView> getViews() { return new ArrayList<>(VIEWS.values()); }
}
