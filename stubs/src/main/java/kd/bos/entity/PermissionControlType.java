// Stand-in for the platform's PermissionControlType: how an entity's permissions are checked.
package kd.bos.entity;

public class PermissionControlType {
    private boolean anonymousUserControl;

    public PermissionControlType() {
    }

    public PermissionControlType(boolean anonymousUserControl) {
        this.anonymousUserControl = anonymousUserControl;
    }

    public boolean isAnonymousUserControl() { return anonymousUserControl; }
    public void setAnonymousUserControl(boolean anonymousUserControl) { this.anonymousUserControl = anonymousUserControl; }
}
