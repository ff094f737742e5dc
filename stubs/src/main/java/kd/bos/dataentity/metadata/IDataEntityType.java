// Stand-in for the platform's IDataEntityType: a named entity type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();
    String getAlias();
    DataEntityPropertyCollection getProperties();
    IDataEntityProperty getPrimaryKey();
}
