// Stand-in for the platform's TextProp: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
