// Stand-in for the platform's BOSRuntime: the running framework version (system property bos.version); a metadata version
// is expired when it is older, compared part by part.
package kd.bos.entity;

public class BOSRuntime {
    public static String getVersion() {
        return System.getProperty("bos.version", "1.0");
    }

    public static boolean checkBosVersionExpire(String version) {
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        String[] have = version.trim().split("\\.");
        String[] running = getVersion().split("\\.");
        for (int i = 0; i < Math.max(have.length, running.length); i++) {
            int a = i < have.length ? parse(have[i]) : 0;
            int b = i < running.length ? parse(running[i]) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private static int parse(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
