// Stand-in for the platform's BuildFormDesignMeta: a form design row to rebuild (id, number, model type, dev type).
package kd.bos.metadata;

public class BuildFormDesignMeta {
    private final String id;
    private final String number;
    private final String modelType;
    private final String devType;

    public BuildFormDesignMeta(String id, String number, String modelType, String devType) {
        this.id = id;
        this.number = number;
        this.modelType = modelType;
        this.devType = devType == null ? "0" : devType;
    }

    public String getId() { return id; }
    public String getNumber() { return number; }
    public String getModelType() { return modelType; }
    public String getDevType() { return devType; }
}
