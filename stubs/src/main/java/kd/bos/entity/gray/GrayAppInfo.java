// Stand-in for the platform's GrayAppInfo: an app (by number) that has metadata in an app group's gray copy.
package kd.bos.entity.gray;

public class GrayAppInfo {
    private final String appId;
    private final String appGroup;

    public GrayAppInfo(String appId, String appGroup) {
        this.appId = appId;
        this.appGroup = appGroup;
    }

    public String getAppId() { return appId; }
    public String getAppGroup() { return appGroup; }
}
