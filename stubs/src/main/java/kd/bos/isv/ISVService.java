// Stand-in for the platform's ISVService: the isv put in (none by default).
package kd.bos.isv;

public class ISVService {
    private static volatile ISVInfo info = new ISVInfo(null);

    public static void setISVInfo(ISVInfo isvInfo) {
        info = isvInfo;
    }

    public static ISVInfo getISVInfo() {
        return info;
    }
}
