// Stand-in for the platform's ScheduleServiceHelper: keeps the app groups whose schedule gray config was stopped.
package kd.bos.servicehelper.schedule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleServiceHelper {
    private static final List<String> STOPPED_GRAY_GROUPS = new CopyOnWriteArrayList<>();

    public static void stopGray(Map<String, Object> params) {
        STOPPED_GRAY_GROUPS.add((String) params.get("group"));
    }

    public static List<String> getStoppedGrayGroups() { return STOPPED_GRAY_GROUPS; }
}
