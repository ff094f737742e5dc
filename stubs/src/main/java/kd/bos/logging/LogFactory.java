// Stand-in for the platform's LogFactory: a Log over java.util.logging, with "{}" placeholders filled in.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            public void debug(String msg) { logger.log(Level.FINE, msg); }
            public void info(String msg) { logger.log(Level.INFO, msg); }
            public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
            public void info(String format, Object... args) { logger.log(Level.INFO, fill(format, args)); }
            public void warn(String msg) { logger.log(Level.WARNING, msg); }
            public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
            public void warn(String format, Object... args) { logger.log(Level.WARNING, fill(format, args)); }
            public void error(String msg) { logger.log(Level.SEVERE, msg); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
            public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
        };
    }

    private static String fill(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
