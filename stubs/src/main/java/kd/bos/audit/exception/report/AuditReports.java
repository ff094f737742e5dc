// Stand-in for the platform's AuditReports: keeps the reports it is given.
package kd.bos.audit.exception.report;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.logback.report.ReportObject;

public class AuditReports {
    private static final List<ReportObject> REPORTS = new CopyOnWriteArrayList<>();

    public static void report(boolean async, ReportObject report) { REPORTS.add(report); }
    public static List<ReportObject> getReports() { return REPORTS; }
}
