// Stand-in for the platform's DesignEntityMetaL: an entity's name in one language, in T_META_ENTITYDESIGN_L.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMetaL;

@DataEntityTypeAttribute(tableName = "T_META_ENTITYDESIGN_L")
public class DesignEntityMetaL extends DesignMetaL {
}
