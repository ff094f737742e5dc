// Stand-in for the platform's ListField: a list column's key and the field behind it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {
    private final String key;
    private IDataEntityProperty fieldProp;
    private IDataEntityProperty srcFieldProp;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() { return key; }
    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public void setFieldProp(IDataEntityProperty fieldProp) { this.fieldProp = fieldProp; }
    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
}
