// Stand-in for the platform's DesignMeta: a design-metadata row (columns FID, FNUMBER, FMODELTYPE, FBIZAPPID, FPARENTID,
// FINHERITPATH, FISV, FVERSION, FDATA); data is the design content as JSON.
package kd.bos.metadata;

public abstract class DesignMeta extends AbstractDesignMeta {
    private String modelType;
    private String bizappId;
    private String parentId;
    private String inheritPath;
    private String isv;
    private long version;
    private String data;

    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getInheritPath() { return inheritPath; }
    public void setInheritPath(String inheritPath) { this.inheritPath = inheritPath; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
