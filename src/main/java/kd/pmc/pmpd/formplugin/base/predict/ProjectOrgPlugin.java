/*
 * Limits the project organization picker to organizations that the helper's manage-org filter
 * allows. registerListener attaches the plugin to the projectorg base data field, and
 * beforeF7Select changes the list parameters just before its selection list opens.
 */
package kd.pmc.pmpd.formplugin.base.predict;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.pmc.pmps.business.common.ProjectOrgManageTplHelper;

/**
 * 项目管理组织F7过滤：仅可选可管理的组织（含下级）
 */
public class ProjectOrgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	
	private static final String PROJECT_ORG = "projectorg";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgField = this.getControl(PROJECT_ORG);
		orgField.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control source = (Control) evt.getSource();
		//项目管理组织
		if (source.getKey().equals(PROJECT_ORG)) {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			//标识要带下级
			param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			param.getListFilterParameter().getQFilters()
					.add(ProjectOrgManageTplHelper.getAllManageOrgFilter());
		}
	}
	

}
