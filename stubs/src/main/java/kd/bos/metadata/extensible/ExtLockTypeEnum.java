// Stand-in for the platform's ExtLockTypeEnum: how an extension may change a property.
package kd.bos.metadata.extensible;

public enum ExtLockTypeEnum {
    defaults, locked, hidden
}
