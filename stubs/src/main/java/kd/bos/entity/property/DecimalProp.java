// Stand-in for the platform's DecimalProp: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
