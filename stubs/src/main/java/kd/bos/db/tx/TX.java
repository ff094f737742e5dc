// Stand-in for the platform's TX: the exception of the current response.
package kd.bos.db.tx;

public class TX {
    private static final ThreadLocal<Throwable> RESPONSE_EXCEPTION = new ThreadLocal<>();

    public static void setResponseException(Throwable e) { RESPONSE_EXCEPTION.set(e); }
    public static Throwable getResponseException() { return RESPONSE_EXCEPTION.get(); }
}
