// Stand-in for the platform's FlexProp: a flexible (auxiliary) reference field with its base property key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    public FlexProp() {
    }

    public FlexProp(String name, LocaleString displayName, BasedataEntityType flexType, String basePropertyKey) {
        super(name, displayName, flexType);
        this.basePropertyKey = basePropertyKey;
    }

    public String getBasePropertyKey() { return basePropertyKey; }
}
