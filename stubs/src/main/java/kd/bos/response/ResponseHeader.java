// Stand-in for the platform's ResponseHeader: the error code put on the current response.
package kd.bos.response;

import kd.bos.exception.ErrorCode;

public class ResponseHeader {
    private static final ThreadLocal<ResponseHeader> CURRENT = ThreadLocal.withInitial(ResponseHeader::new);
    private ErrorCode errorCode;

    public static ResponseHeader get() { return CURRENT.get(); }
    public void error(ErrorCode errorCode) { this.errorCode = errorCode; }
    public ErrorCode getErrorCode() { return errorCode; }
}
