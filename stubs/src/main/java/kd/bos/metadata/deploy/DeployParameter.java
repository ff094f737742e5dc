// Stand-in for the platform's DeployParameter: the app group a deploy writes into (blank for the default group).
package kd.bos.metadata.deploy;

public class DeployParameter {
    private String appGroup;

    public String getAppGroup() { return appGroup; }
    public void setAppGroup(String appGroup) { this.appGroup = appGroup; }
}
