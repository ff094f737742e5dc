// Stand-in for the platform's ShareMetaUtil: whether runtime metadata is read through the share service (system property
// sharemeta.enable).
package kd.bos.sharemeta;

public class ShareMetaUtil {
    public static boolean enableShareMeta() {
        return Boolean.getBoolean("sharemeta.enable");
    }
}
