// Stand-in for the platform's QingMeta: the columns of light-analysis data, key to caption, in order.
package kd.bos.entity.qing;

import java.util.LinkedHashMap;
import java.util.Map;

public class QingMeta {
    private final Map<String, String> columns = new LinkedHashMap<>();

    public Map<String, String> getColumns() { return columns; }
}
