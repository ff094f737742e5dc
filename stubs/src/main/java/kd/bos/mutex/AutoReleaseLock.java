// Stand-in for the platform's AutoReleaseLock: locks held by the sessions that took them, released when a session is lost.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class AutoReleaseLock {
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static AutoReleaseLock create() {
        return new AutoReleaseLock();
    }

    /** Takes the lock for the current session; false when another session holds it. */
    public boolean tryLock(String key) {
        String sessionId = RequestContext.get().getGlobalSessionId();
        return sessionId.equals(LOCKS.computeIfAbsent(key, k -> sessionId));
    }

    public void clearLoseLock(String sessionId) {
        LOCKS.values().removeIf(sessionId::equals);
    }
}
