// Stand-in for the platform's EntityMetadataUtil: an entity's items (maps with Id, Key, Name, ParentId) as a tree.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadataUtil {
    /** A node per item (id, key, name, children in "items") under its parent; items without a known parent are roots. */
    public static List<Map<String, Object>> getlistFieldTree(List<Map<String, Object>> items) {
        Map<Object, Map<String, Object>> nodes = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", item.get("Id"));
            node.put("key", item.get("Key"));
            node.put("name", item.get("Name"));
            node.put("items", new ArrayList<>());
            nodes.put(item.get("Id"), node);
        }
        List<Map<String, Object>> roots = new ArrayList<>();
        for (Map<String, Object> item : items) {
            Map<String, Object> parent = nodes.get(item.get("ParentId"));
            Map<String, Object> node = nodes.get(item.get("Id"));
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                ((List<Object>) parent.get("items")).add(node);
            }
        }
        return roots;
    }
}
