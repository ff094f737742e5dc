// Stand-in for the platform's DynamicLocaleProperty: the per-language rows of a multi-language field.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, LocaleString displayName, DynamicObjectType itemType) {
        super(name, displayName, itemType);
    }
}
