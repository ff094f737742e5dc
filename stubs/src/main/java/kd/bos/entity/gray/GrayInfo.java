// Stand-in for the platform's GrayInfo: an app group's gray release and its status.
package kd.bos.entity.gray;

import java.util.Date;

public class GrayInfo {
    private String appGroup;
    private String ver;
    private Date createTime;
    private String releaseStatus;

    public String getAppGroup() { return appGroup; }
    public void setAppGroup(String appGroup) { this.appGroup = appGroup; }
    public String getVer() { return ver; }
    public void setVer(String ver) { this.ver = ver; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getReleaseStatus() { return releaseStatus; }
    public void setReleaseStatus(String releaseStatus) { this.releaseStatus = releaseStatus; }
}
