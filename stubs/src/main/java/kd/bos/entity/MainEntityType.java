// Stand-in for the platform's MainEntityType: the head type of a business object, with its permission control.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private PermissionControlType permissionControlType;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public PermissionControlType getPermissionControlType() { return permissionControlType; }
    public void setPermissionControlType(PermissionControlType type) { this.permissionControlType = type; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
}
