// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : String.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

}
