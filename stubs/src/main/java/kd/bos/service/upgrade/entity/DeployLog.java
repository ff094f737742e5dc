// Stand-in for the platform's DeployLog: deploy log lines (task, version, part) written to the platform log.
package kd.bos.service.upgrade.entity;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class DeployLog {
    private static final Log LOG = LogFactory.getLog(DeployLog.class);

    public static void info(long pkgId, String fullVer, DeployCategory category, String msg) {
        LOG.info(line(pkgId, fullVer, category, msg));
    }

    public static void warn(long pkgId, String fullVer, DeployCategory category, String msg) {
        LOG.warn(line(pkgId, fullVer, category, msg));
    }

    public static void error(long pkgId, String fullVer, DeployCategory category, String msg, Throwable e) {
        LOG.error(line(pkgId, fullVer, category, msg), e);
    }

    public static String getExceptionStackTraceMessage(Throwable e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }

    private static String line(long pkgId, String fullVer, DeployCategory category, String msg) {
        return "[" + pkgId + " " + fullVer + " " + category + "] " + msg;
    }
}
