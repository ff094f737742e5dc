// Stand-in for the platform's UserServiceHelper: the css put in for each theme; null for an unknown theme.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserServiceHelper {
    private static final Map<String, String> THEME_CSS = new ConcurrentHashMap<>();

    public static void putThemeCSS(String themeNum, String css) { THEME_CSS.put(themeNum, css); }

    public static String getThemeCSS(String themeNum) {
        return themeNum == null ? null : THEME_CSS.get(themeNum);
    }
}
