/*
 * List plugin that shows the panel comparison bill at sub-entry level and, when the list was
 * opened with both a manage ID and an org ID, replaces the built-in import with one started
 * through WorkPackImportUtils using PanelComparsionTableImportPlugin, refreshing the list once
 * that import dialog closes.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

public class PanelComparsionTableList extends AbstractListPlugin {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//隐藏父分录,只显示子分录
		BillList billList = this.getControl("billlistap");
		billList.setEntryEntity("subentryentity");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if("importdata".equals(formOperate.getOperateKey())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object manageId = customParams.get("manageId");
			Object orgId = customParams.get("orgId");
			// If either parameter is absent the standard import runs unchanged; only when both are
			// present is it cancelled and replaced.
			if(manageId==null || orgId==null) {
				return;
			}
			args.setCancel(true);
			WorkPackImportUtils.startImport(this, manageId, orgId, "pmpd_panel_comparsion", PanelComparsionTableImportPlugin.class.getName());
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only a dialog closing with this action ID triggers the refresh, so newly imported rows
		// appear without a manual reload.
		if(StringUtils.equals("import-pmpd_panel_comparsion", actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}
	
}
