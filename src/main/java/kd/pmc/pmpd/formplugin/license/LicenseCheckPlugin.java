/*
 * Cancels the opening of a list form when the current user has no license for the list's bill form
 * under the pmpd application.
 */
package kd.pmc.pmpd.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class LicenseCheckPlugin extends AbstractListPlugin {
	/**.
	 *
	 * 授权校验
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// 表单id公共授权判断，通过判断授权取消打开。
		ListShowParameter ls = (ListShowParameter) e.getFormShowParameter();
		// The cast assumes the plugin is bound to a list; the list's bill form id is the object
		// checked.
		LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd",ls.getBillFormId());
		if (!lr.getHasLicense()) {
			// The license result supplies the message and the form shown in place of this list.
			e.setCancelMessage(lr.getMsg());
			e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
			e.setCancel(true);
		}
	}
}
