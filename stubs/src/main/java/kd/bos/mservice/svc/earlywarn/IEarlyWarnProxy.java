// Stand-in for the platform's IEarlyWarnProxy: reads early warnings and warn schedules by id.
package kd.bos.mservice.svc.earlywarn;

public interface IEarlyWarnProxy {
    String loadEarlyWarn(String earlyWarnId);

    String loadWarnSchedule(String warnScheduleId);
}
