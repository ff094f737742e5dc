// Stand-in for the platform's ErrorPageFactory: the form that shows each kind of error page.
package kd.bos.form.error;

import kd.bos.exception.ErrorPageCode;

public class ErrorPageFactory {
    public static String get(ErrorPageCode code) {
        switch (code) {
            case FORBIDDEN:
                return "bos_nopermission";
            case NOT_FOUND:
                return "bos_pagenotfound";
            default:
                return "bos_error";
        }
    }
}
