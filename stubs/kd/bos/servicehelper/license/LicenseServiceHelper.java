// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** The licence service stand-in. It holds no licences, so every check is refused. */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjId, long userId) {
        return new LicenseCheckResult(Boolean.FALSE,
                String.format("No licence: user %d may not use form %s of app %s.", userId, bizObjId, appId), null);
    }
}
