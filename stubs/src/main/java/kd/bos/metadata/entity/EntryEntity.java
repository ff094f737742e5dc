// Stand-in for the platform's EntryEntity: an entry (rows) of an entity.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity {
}
