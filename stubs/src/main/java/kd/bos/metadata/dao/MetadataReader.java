// Stand-in for the platform's MetadataReader: reads a design of the default group by the table of its row type.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {
    public MetadataReader(boolean fromCache, String lang) {
    }

    public AbstractMetadata readMeta(String id, DynamicObjectType designType) {
        return MetaStore.readMeta(null, designType.getAlias(), id);
    }
}
