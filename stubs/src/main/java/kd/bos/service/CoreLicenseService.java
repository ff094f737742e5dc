// Stand-in for the platform's CoreLicenseService: there is no licence server here, so it always refuses and answers
// no edition (0).
package kd.bos.service;

public class CoreLicenseService {
    public static int getModelType() {
        return 0;
    }
}
