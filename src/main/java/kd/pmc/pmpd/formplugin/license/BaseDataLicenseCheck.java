/*
 * Looks up an application by its number and asks the license service whether the current user may
 * use the given business object in that application.
 */
package kd.pmc.pmpd.formplugin.license;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**.
 * 
 * 授权归属
 */
public class BaseDataLicenseCheck {

	/**.
	 * 
	 * 入口参数：appnumber，formnumber校验对应appid 
	 * ，Biz_appid
	 */
	public static LicenseCheckResult checkLicense(String bizAppId,String bizObjID) {
		AppInfo info = AppMetadataCache.getAppInfo(bizAppId);
		// The service needs the application's internal id, so the number passed in is first
		// resolved to it.
		LicenseCheckResult lr = LicenseServiceHelper.checkByAppAndBizObj(
				info.getId(), bizObjID, UserServiceHelper.getCurrentUserId());
		return lr;
	}

}
