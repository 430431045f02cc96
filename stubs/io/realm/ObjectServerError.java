// Stand-in for Realm's sync error.
package io.realm;

public class ObjectServerError extends RuntimeException {

    private final ErrorCode errorCode;

    public ObjectServerError(ErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
