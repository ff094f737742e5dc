// Stand-in for the platform's DesignFormMetaL: a form's name in one language, in T_META_FORMDESIGN_L.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.metadata.DesignMetaL;

@DataEntityTypeAttribute(tableName = "T_META_FORMDESIGN_L")
public class DesignFormMetaL extends DesignMetaL {
}
