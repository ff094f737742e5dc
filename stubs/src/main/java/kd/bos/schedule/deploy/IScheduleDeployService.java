// Stand-in for the platform's IScheduleDeployService: takes the schedule data files of a deploy.
package kd.bos.schedule.deploy;

import java.util.Map;

public interface IScheduleDeployService {
    void deployXml(Map<String, Object> params, String content);
}
