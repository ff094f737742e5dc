// Stand-in for the platform's IndustryVersionInfo: an industry version of a product, when it was upgraded and by which isv.
package kd.bos.dbversion;

import java.util.Date;

public class IndustryVersionInfo {
    private final String version;
    private final Date upgradeTime;
    private final String isv;

    public IndustryVersionInfo(String version, Date upgradeTime, String isv) {
        this.version = version;
        this.upgradeTime = upgradeTime;
        this.isv = isv;
    }

    public String getVersion() { return version; }
    public Date getUpgradeTime() { return upgradeTime; }
    public String getIsv() { return isv; }
}
