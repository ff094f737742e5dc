// Stand-in for the platform's IComplexProperty: a property holding one entity of another type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
