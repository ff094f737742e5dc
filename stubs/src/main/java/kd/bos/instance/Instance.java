// Stand-in for the platform's Instance: this process's app name and instance id, from system properties.
package kd.bos.instance;

public class Instance {
    public static String getAppName() { return System.getProperty("appName", "mservice"); }
    public static String getInstanceId() { return System.getProperty("instanceId", getAppName() + "-1"); }
}
