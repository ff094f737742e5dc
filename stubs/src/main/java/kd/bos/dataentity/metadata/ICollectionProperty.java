// Stand-in for the platform's ICollectionProperty: a property holding a collection of entities.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
