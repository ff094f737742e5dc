// Stand-in for the platform's ReportObject: the tags of one exception report.
package kd.bos.logging.logback.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportObject {
    private final Map<String, String> tags = new LinkedHashMap<>();

    public void tag(String key, String value) { tags.put(key, value); }
    public Map<String, String> getTags() { return tags; }
}
