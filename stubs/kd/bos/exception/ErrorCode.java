// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
