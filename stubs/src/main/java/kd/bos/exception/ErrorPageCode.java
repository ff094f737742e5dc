// Stand-in for the platform's ErrorPageCode: why a form cannot be shown, with its HTTP-like code.
package kd.bos.exception;

public enum ErrorPageCode {
    FORBIDDEN(403), NOT_FOUND(404), ERROR(500);

    private final int code;

    ErrorPageCode(int code) {
        this.code = code;
    }

    public int getCode() { return code; }
}
