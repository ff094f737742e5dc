// Stand-in for the platform's TX: the exception of the current response.
package kd.bos.db.tx;

public class TX {
    /** No transaction spans the response here, so there is nothing to roll back with it. */
    public static void setResponseException(Throwable e) {
    }
}
