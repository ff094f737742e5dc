// Stand-in for the platform's ComboListColumnAp: a list column of a combo field.
package kd.bos.metadata.list;

public class ComboListColumnAp extends ListColumnAp {
}
