// Stand-in for the platform's InteServiceHelper: the display format put in for each user, else the default format.
package kd.bos.servicehelper.inte;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    private static final Map<Long, FormatObject> FORMATS = new ConcurrentHashMap<>();

    public static void putUserFormat(long userId, FormatObject format) { FORMATS.put(userId, format); }

    public static FormatObject getUserFormat(long userId) {
        return FORMATS.getOrDefault(userId, new FormatObject());
    }
}
