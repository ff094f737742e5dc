// Stand-in for the platform's TextField: a text field of an entity's design.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class TextField extends EntityItem {
}
