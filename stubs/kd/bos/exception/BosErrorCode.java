// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
}
