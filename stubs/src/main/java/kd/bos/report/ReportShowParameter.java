// Stand-in for the platform's ReportShowParameter: the show parameter of a report page (type "report").
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
