// Stand-in for the platform's DeployInfo: the record of one deploy (task id, name, version and iteration, isv, deploy
// file, result '1' done / '0' failed / '5' refused, progress).
package kd.bos.service.upgrade.entity;

import java.math.BigDecimal;
import java.util.Date;

public class DeployInfo {
    private long id;
    private String name;
    private String ver;
    private String iteration;
    private String isv;
    private String fileName;
    private String description;
    private Date execTime;
    private char result = '1';
    private BigDecimal progVal = BigDecimal.ZERO;

    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVer() { return ver; }
    public void setVer(String ver) { this.ver = ver; }
    public String getIteration() { return iteration; }
    public void setIteration(String iteration) { this.iteration = iteration; }
    public String getFullVer() { return ver + "." + iteration; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getExecTime() { return execTime; }
    public void setExecTime(Date execTime) { this.execTime = execTime; }
    public char getResult() { return result; }
    public void setResult(char result) { this.result = result; }
    public BigDecimal getProgVal() { return progVal; }
    public void setProgVal(BigDecimal progVal) { this.progVal = progVal; }
}
