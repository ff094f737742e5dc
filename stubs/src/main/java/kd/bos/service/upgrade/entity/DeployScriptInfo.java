// Stand-in for the platform's DeployScriptInfo: a script folder of an app package (its kind, one category bit) and the
// record of a script or preset-data file that was run (DeployPackageInfo keeps the records).
package kd.bos.service.upgrade.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.service.upgrade.DeployPackageInfo;

public class DeployScriptInfo {
    /** Table structure scripts. */
    public static final int TABLE = 2;
    /** Data scripts. */
    public static final int DATA = 8;
    /** Upgrade patch scripts. */
    public static final int PATCH = 16;

    private int type;
    private String path;
    private long id;
    private String appId;
    private String entryId;
    private String ver;
    private String fileName;
    private Date execTime;

    public DeployScriptInfo() {
    }

    public DeployScriptInfo(int type, String path) {
        this.type = type;
        this.path = path;
    }

    /** The names of the files recorded as run for the app. */
    public static List<String> existScript(DeployAppInfo appInfo) {
        List<String> names = new ArrayList<>();
        for (DeployScriptInfo info : DeployPackageInfo.getDeployInfos(DeployScriptInfo.class)) {
            if (appInfo.getName().equals(info.getAppId())) {
                names.add(info.getFileName());
            }
        }
        return names;
    }

    public int getType() { return type; }
    public String getPath() { return path; }
    public void setId(long id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public void setVer(String ver) { this.ver = ver; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setExecTime(Date execTime) { this.execTime = execTime; }
}
