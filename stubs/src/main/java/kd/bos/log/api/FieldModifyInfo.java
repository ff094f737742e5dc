// Stand-in for the platform's FieldModifyInfo: one field's old and new display values.
package kd.bos.log.api;

public class FieldModifyInfo {
    private String oldValue;
    private String newValue;
    private String displayName;

    public FieldModifyInfo() {
    }

    public FieldModifyInfo(String oldValue, String newValue, String displayName) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.displayName = displayName;
    }

    public String getOldValue() { return oldValue; }
    public void setOldValue(String oldValue) { this.oldValue = oldValue; }
    public String getNewValue() { return newValue; }
    public void setNewValue(String newValue) { this.newValue = newValue; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    @Override
    public String toString() {
        return displayName + ": " + oldValue + " -> " + newValue;
    }
}
