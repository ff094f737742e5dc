// Stand-in for the platform's TextColumnDesc: shows the value as it is.
package kd.bos.entity.list.column;

import kd.bos.entity.datamodel.ListField;

public class TextColumnDesc extends AbstractColumnDesc {
    public TextColumnDesc(ListField listField) {
        super(listField);
    }
}
