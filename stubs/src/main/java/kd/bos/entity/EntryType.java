// Stand-in for the platform's EntryType: the row type of an entry, with its sequence property.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;

public class EntryType extends EntityType implements IEntryType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty getSeqProperty() {
        return getProperties().get("seq");
    }
}
