// Stand-in for the platform's TabLayoutUtil: whether forms use the tab layout (system property tablayout.enable).
package kd.bos.utils;

public class TabLayoutUtil {
    public static boolean enable() {
        return Boolean.getBoolean("tablayout.enable");
    }
}
