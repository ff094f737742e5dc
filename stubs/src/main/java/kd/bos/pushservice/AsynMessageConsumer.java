// Stand-in for the platform's AsynMessageConsumer: keeps the messages it processed, with the global session id of the
// request context each was processed in.
package kd.bos.pushservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.AsynMessage;

public class AsynMessageConsumer {
    private static final List<Object[]> PROCESSED = new CopyOnWriteArrayList<>();

    public void process(AsynMessage message) {
        PROCESSED.add(new Object[] { message, RequestContext.get().getGlobalSessionId() });
    }

    public static List<Object[]> getProcessed() { return PROCESSED; }
}
