// Stand-in for the platform's DeployParam: the task, full version, app group and isv of a gray-release call.
package kd.bos.service.upgrade.entity;

public class DeployParam {
    private final long taskId;
    private final String fullVer;
    private final String appGroup;
    private final String isv;

    public DeployParam(long taskId, String fullVer, String appGroup, String isv) {
        this.taskId = taskId;
        this.fullVer = fullVer;
        this.appGroup = appGroup;
        this.isv = isv;
    }

    public long getTaskId() { return taskId; }
    public String getFullVer() { return fullVer; }
    public String getAppGroup() { return appGroup; }
    public String getIsv() { return isv; }
}
