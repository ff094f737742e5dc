// Stand-in for the platform's EntryProp: the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, LocaleString displayName, EntryType entryType) {
        super(name, displayName, entryType);
    }
}
