// Stand-in for the platform's MetaGrayInfo: one metadata deployed into an app group's gray copy.
package kd.bos.entity.gray;

public class MetaGrayInfo {
    private String id;
    private String number;
    private String name;
    private String modelType;
    private String appId;
    private String appGroup;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppGroup() { return appGroup; }
    public void setAppGroup(String appGroup) { this.appGroup = appGroup; }
}
