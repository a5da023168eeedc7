/*
 * Runs the project approval tree list, where the new, edit and delete toolbar buttons are hidden
 * and rows are listed newest-created first.
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class ProjectApprovalListPlugin extends StandardTreeListPlugin{
	
	@Override
	public void initTreeToolbar(EventObject e) {
		 super.initTreeToolbar(e);
		 this.getView().setVisible(false, new String[] {  "btnnew", "btnedit","btndel" });
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The sort order is set after the base filter, so the list always orders by creation time,
		// descending.
		e.setOrderBy("createtime desc");
	}

}
