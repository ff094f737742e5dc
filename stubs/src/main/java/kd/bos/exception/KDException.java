// Stand-in for the platform's KDException: a runtime exception carrying an error code; the message is the code's message filled with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() { return errorCode; }

    private static String format(ErrorCode code, Object... args) {
        String message = code.getMessage();
        return message != null && args != null && args.length > 0 ? String.format(message, args) : message;
    }
}
