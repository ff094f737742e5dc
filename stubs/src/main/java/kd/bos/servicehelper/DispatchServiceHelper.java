// Stand-in for the platform's DispatchServiceHelper: calls the named method of the named service (as ServiceFactory hands
// it out) with the arguments.
package kd.bos.servicehelper;

import org.apache.commons.beanutils.MethodUtils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        try {
            return MethodUtils.invokeMethod(ServiceFactory.getService(serviceName), methodName, args);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.dispatch", "%s.%s failed: %s"), serviceName, methodName, e.getMessage());
        }
    }
}
