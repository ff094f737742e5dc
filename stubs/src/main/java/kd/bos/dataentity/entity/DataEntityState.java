// Stand-in for the platform's DataEntityState: whether the entity was read from the database, and which properties were set since.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private boolean fromDatabase;
    private final List<IDataEntityProperty> dirtyProperties = new ArrayList<>();

    public boolean getFromDatabase() { return fromDatabase; }
    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }

    public List<IDataEntityProperty> GetDirtyProperties() { return new ArrayList<>(dirtyProperties); }

    public void setDirty(IDataEntityProperty property, boolean dirty) {
        dirtyProperties.remove(property);
        if (dirty) {
            dirtyProperties.add(property);
        }
    }

    public void clearDirty() { dirtyProperties.clear(); }
}
