// Stand-in for the platform's UserBehaviorLogServiceHelper: keeps each behaviour record as "appId|formId|action".
package kd.bos.servicehelper.userbehavior;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserBehaviorLogServiceHelper {
    private static final List<String> RECORDS = new CopyOnWriteArrayList<>();

    public static void writeLog(String appId, String formId, String action, Long cost) {
        RECORDS.add(appId + "|" + formId + "|" + action);
    }

    public static List<String> getRecords() { return RECORDS; }
}
