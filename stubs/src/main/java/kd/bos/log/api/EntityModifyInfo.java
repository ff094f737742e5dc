// Stand-in for the platform's EntityModifyInfo: the changed fields of one entity or entry row, by field name, and its
// changed rows, by entry key.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class EntityModifyInfo {
    private String keyID;
    private String caption;
    private String flag;
    private Map<String, FieldModifyInfo> fields = new LinkedHashMap<>();
    private Map<String, List<EntityModifyInfo>> children = new LinkedHashMap<>();

    public EntityModifyInfo() {
    }

    public EntityModifyInfo(String keyID, String caption) {
        this.keyID = keyID;
        this.caption = caption;
    }

    public String getKeyID() { return keyID; }
    public void setKeyID(String keyID) { this.keyID = keyID; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getFlag() { return flag; }
    public void setFlag(String flag) { this.flag = flag; }
    public Map<String, FieldModifyInfo> getFields() { return fields; }
    public void setFields(Map<String, FieldModifyInfo> fields) { this.fields = fields; }
    public Map<String, List<EntityModifyInfo>> getChildren() { return children; }
    public void setChildren(Map<String, List<EntityModifyInfo>> children) { this.children = children; }

    public void addField(String name, FieldModifyInfo field) { fields.put(name, field); }

    public void addChild(String entryKey, EntityModifyInfo child) {
        children.computeIfAbsent(entryKey, k -> new ArrayList<>()).add(child);
    }

    /** Nothing changed here or below. */
    @JsonIgnore
    public boolean isEmpty() { return fields.isEmpty() && children.isEmpty(); }

    /** The full name of each changed field: its own name, prefixed with the entry keys of the rows it is in. */
    @JsonIgnore
    public List<String> getModifyFields() {
        List<String> names = new ArrayList<>(fields.keySet());
        for (Map.Entry<String, List<EntityModifyInfo>> entry : children.entrySet()) {
            for (EntityModifyInfo child : entry.getValue()) {
                for (String name : child.getModifyFields()) {
                    String fullName = entry.getKey() + "." + name;
                    if (!names.contains(fullName)) {
                        names.add(fullName);
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(flag == null ? "" : flag).append(caption == null ? "" : caption).append('(').append(keyID).append(')');
        for (FieldModifyInfo field : fields.values()) {
            sb.append("; ").append(field);
        }
        for (List<EntityModifyInfo> rows : children.values()) {
            for (EntityModifyInfo row : rows) {
                sb.append("; [").append(row).append(']');
            }
        }
        return sb.toString();
    }
}
