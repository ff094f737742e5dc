// Stand-in for the platform's UserBehaviorLogServiceHelper: there is no behaviour analysis here, so the records go nowhere.
package kd.bos.servicehelper.userbehavior;

public class UserBehaviorLogServiceHelper {
    public static void writeLog(String appId, String formId, String action, Long cost) {
    }
}
