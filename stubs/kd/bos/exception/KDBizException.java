// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message == null ? "" : message.replace("%", "%%")));
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
