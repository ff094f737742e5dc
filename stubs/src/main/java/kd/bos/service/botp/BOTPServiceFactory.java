// Stand-in for the platform's BOTPServiceFactory: the one instance of a BOTP service, as ServiceFactory hands it out.
package kd.bos.service.botp;

import kd.bos.service.ServiceFactory;

public class BOTPServiceFactory {
    public static <T> T getSingletonService(Class<T> type) {
        return ServiceFactory.getService(type);
    }
}
