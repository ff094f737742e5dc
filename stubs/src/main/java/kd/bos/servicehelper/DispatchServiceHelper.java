// Stand-in for the platform's DispatchServiceHelper: calls the named method of the named service (as ServiceFactory hands
// it out) with the arguments, as the app group that serves the app for the current account and user (GrayStrategy, by
// app number or "*"), when there is one.
package kd.bos.servicehelper;

import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;

import kd.bos.context.RequestContext;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        RequestContext rc = RequestContext.get();
        Map<String, String> groups = GrayStrategy.getUserAppGroup(rc.getUserId(), rc.getAccountId());
        String before = AppGroupUtils.setThreadAppGroup(groups.getOrDefault(appId, groups.get("*")));
        try {
            return MethodUtils.invokeMethod(ServiceFactory.getService(serviceName), methodName, args);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.dispatch", "%s.%s failed: %s"), serviceName, methodName, e.getMessage());
        } finally {
            AppGroupUtils.setThreadAppGroup(before);
        }
    }
}
