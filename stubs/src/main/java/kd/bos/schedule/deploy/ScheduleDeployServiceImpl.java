// Part of the IScheduleDeployService stand-in: keeps the schedule data deployed, by file name.
package kd.bos.schedule.deploy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleDeployServiceImpl implements IScheduleDeployService {
    private final Map<String, String> files = new ConcurrentHashMap<>();

    @Override
    public void deployXml(Map<String, Object> params, String content) {
        files.put((String) params.get("filename"), content);
    }

    public Map<String, String> getFiles() { return files; }
}
