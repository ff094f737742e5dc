// Stand-in for the platform's DesignEntityMeta: an entity's design row in T_META_ENTITYDESIGN.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMeta;

@DataEntityTypeAttribute(tableName = "T_META_ENTITYDESIGN")
public class DesignEntityMeta extends DesignMeta {
}
