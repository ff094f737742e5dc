// Stand-in for the platform's AbstractMetadata: a design metadata read from its design row (id, number as key, model type).
package kd.bos.metadata;

import java.util.Map;

public abstract class AbstractMetadata {
    private String id;
    private String key;
    private String modelType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }

    /** The design content the designer opens. */
    public abstract Map<String, Object> buildDesignMeta(String lang);
}
