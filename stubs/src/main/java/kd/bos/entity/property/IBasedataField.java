// Stand-in for the platform's IBasedataField: a field referring to basic data, shown through its display property.
package kd.bos.entity.property;

public interface IBasedataField {
    String getDisplayProp();
}
