// Stand-in for the platform's EntityMetadata: an entity's design, its items (entities and fields; the first without a
// parent is the root entity).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.EntityMetadataUtil;

public class EntityMetadata extends AbstractMetadata {
    private List<EntityItem> items = new ArrayList<>();

    public List<EntityItem> getItems() { return items; }
    public void setItems(List<EntityItem> items) { this.items = items; }

    public EntityItem getRootEntity() {
        for (EntityItem item : items) {
            if (StringUtils.isBlank(item.getParentId())) {
                return item;
            }
        }
        return null;
    }

    /** The items as the designer's entity tree. */
    public List<Map<String, Object>> buildDesgnerTree() {
        return EntityMetadataUtil.getlistFieldTree((List<Map<String, Object>>) new DcJsonSerializer(null).serializeToMap(this, null).get("Items"));
    }

    @Override
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> content = new HashMap<>();
        content.put("entitymeta", new DcJsonSerializer(null).serializeToMap(this, null));
        content.put("language", lang);
        return content;
    }
}
