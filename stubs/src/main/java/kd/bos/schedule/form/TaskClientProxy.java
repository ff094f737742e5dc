// Stand-in for the platform's TaskClientProxy: the tasks the client started, by session; a session's end releases its
// tasks.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class TaskClientProxy {
    private static final Map<String, String> TASKS = new ConcurrentHashMap<>();

    public static void addTask(String taskId) {
        TASKS.put(taskId, RequestContext.get().getGlobalSessionId());
    }

    /** The tasks of the current session. */
    public static List<String> getTasks() {
        List<String> tasks = new ArrayList<>();
        TASKS.forEach((taskId, sessionId) -> {
            if (sessionId.equals(RequestContext.get().getGlobalSessionId())) {
                tasks.add(taskId);
            }
        });
        return tasks;
    }

    public static void sessionEnd() {
        TASKS.values().removeIf(RequestContext.get().getGlobalSessionId()::equals);
    }
}
