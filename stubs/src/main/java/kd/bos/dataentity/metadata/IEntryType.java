// Stand-in for the platform's IEntryType: an entry (row) type with its sequence property.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
    IDataEntityProperty getSeqProperty();
}
