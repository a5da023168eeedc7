/*
 * After the seebusiness operation on the follow-up list, opens for editing, in a new main tab, the
 * pmps_businessmanage bill referenced by the selected follow-up's businessno. Selecting more than
 * one row shows a tip instead.
 */
package kd.pmc.pmps.formplugin.businessfollow;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessFollowListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		if (operate.getOperateKey().equals("seebusiness")) {
			Object[] pks = operate.getListSelectedData().getPrimaryKeyValues();
			if (pks.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请勿选择多行操作。", "BusinessFollowListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			// The follow-up record is loaded only to read its businessno reference. The id of that
			// reference is the key of the bill that is opened.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(pks[0], "pmps_bisfollowup");
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(obj.getDynamicObject("businessno").get("id"));
			showParameter.setFormId("pmps_businessmanage");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// EDIT status opens the target bill editable rather than read-only.
			showParameter.setStatus(OperationStatus.EDIT);
			this.getView().showForm(showParameter);

		}
	}

}
