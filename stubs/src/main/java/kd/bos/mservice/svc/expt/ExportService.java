// Part of the IExportService stand-in: keeps the export writer put in per form and template; null for another.
package kd.bos.mservice.svc.expt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExportService implements IExportService {
    private static final Map<String, String> WRITERS = new ConcurrentHashMap<>();

    public static void putExportWriter(String formId, long templateId, String writer) {
        WRITERS.put(formId + "|" + templateId, writer);
    }

    @Override
    public String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata) {
        return WRITERS.get(formId + "|" + templateId);
    }
}
