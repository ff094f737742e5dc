// Part of the IEarlyWarnProxy stand-in: keeps the early warnings and warn schedules put in; null for an unknown id.
package kd.bos.mservice.svc.earlywarn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EarlyWarnProxy implements IEarlyWarnProxy {
    private static final Map<String, String> WARNS = new ConcurrentHashMap<>();
    private static final Map<String, String> SCHEDULES = new ConcurrentHashMap<>();

    public static void put(String earlyWarnId, String earlyWarn, String warnScheduleId, String warnSchedule) {
        WARNS.put(earlyWarnId, earlyWarn);
        SCHEDULES.put(warnScheduleId, warnSchedule);
    }

    @Override
    public String loadEarlyWarn(String earlyWarnId) {
        return WARNS.get(earlyWarnId);
    }

    @Override
    public String loadWarnSchedule(String warnScheduleId) {
        return SCHEDULES.get(warnScheduleId);
    }
}
