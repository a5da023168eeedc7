/*
 * List plugin for a panel work card list that binds the list control to the sub-entry entity, so
 * rows appear at sub-entry level.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 *	套面工艺卡
 *	
 */
public class PanelWorkCardListPlugin extends AbstractListPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//隐藏父分录
		BillList billList = this.getControl("billlistap");
		billList.setEntryEntity("subentryentity");
	}
	
}
