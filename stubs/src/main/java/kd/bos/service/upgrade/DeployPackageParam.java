// Stand-in for the platform's DeployPackageParam: what a rebuild task is given (task, version, isv, app group, apps, and
// whether to rebuild by version difference).
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.upgrade.after.RebuildType;

public class DeployPackageParam {
    private final long taskId;
    private final String ver;
    private final String isv;
    private String appGroup;
    private final List<String> appList = new ArrayList<>();
    private boolean diffVer;
    private RebuildType rebuildType;

    public DeployPackageParam(long taskId, String ver, String isv) {
        this(taskId, ver, isv, null);
    }

    public DeployPackageParam(long taskId, String ver, String isv, String appGroup) {
        this.taskId = taskId;
        this.ver = ver;
        this.isv = isv;
        this.appGroup = appGroup;
    }

    public String getAppGroup() { return appGroup; }
    public void setAppGroup(String appGroup) { this.appGroup = appGroup; }
    public List<String> getAppList() { return appList; }
    public boolean isDiffVer() { return diffVer; }
    public void setDiffVer(boolean diffVer) { this.diffVer = diffVer; }
    public void setRebuildType(RebuildType rebuildType) { this.rebuildType = rebuildType; }
}
