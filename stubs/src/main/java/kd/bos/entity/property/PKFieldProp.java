// Stand-in for the platform's PKFieldProp: a primary-key or reference-id field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
    }

    public PKFieldProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
