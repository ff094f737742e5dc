// Stand-in for the platform's AppGroupUtils: the app group this process serves (the one set for the current thread, else
// system property appGroup, default "defaultGroup") and whether gray logs are written (system property appGroup.outLog).
package kd.bos.entity.gray;

public class AppGroupUtils {
    private static final ThreadLocal<String> THREAD_GROUP = new ThreadLocal<>();

    public static String getCurrentAppGroup() {
        String group = THREAD_GROUP.get();
        return group != null ? group : System.getProperty("appGroup", "defaultGroup");
    }

    /** Serves the group on the current thread (null: the process's group again); answers the group set before. */
    public static String setThreadAppGroup(String appGroup) {
        String before = THREAD_GROUP.get();
        THREAD_GROUP.set(appGroup);
        return before;
    }

    public static boolean isOutLog() {
        return Boolean.getBoolean("appGroup.outLog");
    }
}
