// Stand-in for the platform's DesignFormMeta: a form's design row in T_META_FORMDESIGN (also FENTITYID, FDEVTYPE).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMeta;

@DataEntityTypeAttribute(tableName = "T_META_FORMDESIGN")
public class DesignFormMeta extends DesignMeta {
    private String entityId;
    private String devType;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
}
