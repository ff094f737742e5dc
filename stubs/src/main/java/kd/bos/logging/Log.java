// Stand-in for the platform's Log: the logging calls the project makes.
package kd.bos.logging;

public interface Log {
    void debug(String msg);
    void info(String msg);
    void info(String msg, Throwable t);
    void info(String format, Object... args);
    void warn(String msg);
    void warn(Throwable t);
    void warn(String format, Object... args);
    void error(String msg);
    void error(Throwable t);
    void error(String msg, Throwable t);
}
