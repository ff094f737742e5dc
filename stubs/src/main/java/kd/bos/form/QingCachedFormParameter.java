// Stand-in for the platform's QingCachedFormParameter: what reopens a page for light analysis (form, parameter type,
// control key, filter), serialized as JSON.
package kd.bos.form;

import kd.bos.dataentity.serialization.SerializationUtils;

public class QingCachedFormParameter {
    private String formId;
    private String paramType;
    private String controlKey;
    private String serializedFilterString;

    public static QingCachedFormParameter deSerialize(String json) {
        return SerializationUtils.fromJsonString(json, QingCachedFormParameter.class);
    }

    public String serialize() {
        return SerializationUtils.toJsonString(this);
    }

    public FormShowParameter createFormShowParameter() {
        FormShowParameter parameter = FormShowParameter.newInstance(paramType);
        parameter.setFormId(formId);
        return parameter;
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getControlKey() { return controlKey; }
    public void setControlKey(String controlKey) { this.controlKey = controlKey; }
    public String getSerializedFilterString() { return serializedFilterString; }
    public void setSerializedFilterString(String serializedFilterString) { this.serializedFilterString = serializedFilterString; }
}
