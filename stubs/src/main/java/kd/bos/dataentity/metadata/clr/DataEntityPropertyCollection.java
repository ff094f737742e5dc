// Stand-in for the platform's DataEntityPropertyCollection: a type's properties in order, found by name ignoring case.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The collection properties; with includeComplex also the complex ones that hold collections below them. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeComplex) {
        // This stub ignores includeComplex; the platform also adds nested collections.
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                list.add((ICollectionProperty) property);
            }
        }
        return list;
    }
}
