// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
