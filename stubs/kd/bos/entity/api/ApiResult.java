// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.api;

/** The outcome of a service call: success, a message and the data it gives back. */
public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.message = message;
        return r;
    }
}
