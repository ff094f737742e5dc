// Stand-in for the platform's AppGroupUtils: the app group this process serves (system property appGroup, default
// "defaultGroup") and whether gray logs are written (system property appGroup.outLog).
package kd.bos.entity.gray;

public class AppGroupUtils {
    public static String getCurrentAppGroup() {
        return System.getProperty("appGroup", "defaultGroup");
    }

    public static boolean isOutLog() {
        return Boolean.getBoolean("appGroup.outLog");
    }
}
