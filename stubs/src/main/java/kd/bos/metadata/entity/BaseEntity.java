// Stand-in for the platform's BaseEntity: the root entity of basic data.
package kd.bos.metadata.entity;

public class BaseEntity extends Entity {
}
