// Stand-in for the platform's DeployAppInfo: one app of a package being deployed: its script, preset-data XML and
// metadata folders, its result (2 not run, 1 run, 0 failed) and its deploy info, into which each part's progress goes.
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DeployAppInfo {
    private final String id;
    private final String name;
    private final long pkgId;
    private final String ver;
    private final DeployInfo deployInfo;
    private final List<DeployScriptInfo> scriptInfoList = new ArrayList<>();
    private final List<String> xmlFileList = new ArrayList<>();
    private final List<String> metaFileList = new ArrayList<>();
    private int result = 2;

    /** name is the app's number; id its entry in the package. */
    public DeployAppInfo(String id, String name, long pkgId, String ver, DeployInfo deployInfo) {
        this.id = id;
        this.name = name;
        this.pkgId = pkgId;
        this.ver = ver;
        this.deployInfo = deployInfo;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public long getPkgId() { return pkgId; }
    public String getVer() { return ver; }
    public DeployInfo getDeployInfo() { return deployInfo; }
    public List<DeployScriptInfo> getScriptInfoList() { return scriptInfoList; }
    public List<String> getXmlFileList() { return xmlFileList; }
    public List<String> getMetaFileList() { return metaFileList; }
    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }
    public void setProgVal(BigDecimal progVal) { deployInfo.setProgVal(progVal); }
    public void setXmlProgVal(BigDecimal progVal) { deployInfo.setProgVal(progVal); }
    public void setMetaProgVal(BigDecimal progVal) { deployInfo.setProgVal(progVal); }
}
