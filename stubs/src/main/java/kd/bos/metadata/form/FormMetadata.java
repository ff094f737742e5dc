// Stand-in for the platform's FormMetadata: a form's design, its controls (the first is the root) and its bound entity;
// its design content gives each localized text in the asked language.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;
    private Map<String, ControlAp<?>> index;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public List<ControlAp<?>> getItems() { return items; }
    public void setItems(List<ControlAp<?>> items) { this.items = items; }

    public FormAp getRootAp() {
        return (FormAp) items.get(0);
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** Indexes the controls by id. */
    public void createIndex() {
        index = new LinkedHashMap<>();
        for (ControlAp<?> item : items) {
            index.put(item.getId(), item);
        }
    }

    /** The controls as the designer shows them: each with its children under "items". */
    public List<Map<String, Object>> builderDesgnerControls() {
        if (index == null) {
            createIndex();
        }
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        List<Map<String, Object>> roots = new ArrayList<>();
        for (ControlAp<?> item : index.values()) {
            Map<String, Object> node = new HashMap<>();
            node.put("id", item.getId());
            node.put("key", item.getKey());
            node.put("type", item.getClass().getSimpleName());
            node.put("name", item.getName() == null ? null : item.getName().getLocaleValue());
            node.put("items", new ArrayList<>());
            nodes.put(item.getId(), node);
        }
        for (ControlAp<?> item : index.values()) {
            Map<String, Object> parent = nodes.get(item.getParentId());
            ((List<Object>) (parent == null ? roots : parent.get("items"))).add(nodes.get(item.getId()));
        }
        return roots;
    }

    @Override
    public Map<String, Object> buildDesignMeta(String lang) {
        DcJsonSerializer ser = new DcJsonSerializer(null);
        EntityMetadata entity = entityMetadata == null ? new EntityMetadata() : entityMetadata;
        Map<String, Object> content = new HashMap<>();
        content.put("formmeta", ser.serializeToMap(this, null));
        content.put("entitymeta", ser.serializeToMap(entity, null));
        localize(content, lang);
        content.put("language", lang);
        content.put("modelType", getModelType());
        return content;
    }

    /** Puts the text in lang in place of each localized text under the node. */
    private static void localize(Object node, String lang) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                if (entry.getValue() instanceof LocaleString) {
                    entry.setValue(((LocaleString) entry.getValue()).get(lang));
                }
                localize(entry.getValue(), lang);
            }
        } else if (node instanceof List) {
            for (Object item : (List<?>) node) {
                localize(item, lang);
            }
        }
    }
}
