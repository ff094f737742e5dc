// Stand-in for the platform's IExportService: the export writer of a form's export template.
package kd.bos.mservice.svc.expt;

public interface IExportService {
    String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata);
}
