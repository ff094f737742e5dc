// Stand-in for the platform's MobSortColumnAp: a sort column of a mobile list, by field name.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.ControlAp;

public class MobSortColumnAp extends ControlAp<Object> {
    private String fieldName;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
