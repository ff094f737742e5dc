// Stand-in for the platform's QingData: rows of light-analysis data, one value per column.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingData {
    private final List<Object[]> rows = new ArrayList<>();

    public List<Object[]> getRows() { return rows; }
}
