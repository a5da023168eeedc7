/*
 * Dialog for picking one project: it starts with the project ID passed by the caller, limits the
 * F7 to the passed equipment's projects, and returns the chosen project ID to the parent on OK.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * <p>
 * 单项目选择器
 * </p>
 * 
 */

public class SingleProjectSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String PROJECT = "project";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listener registration is skipped when the form has no project control, so layouts
		// without that field load without error.
		Optional.ofNullable((BasedataEdit) this.getControl(PROJECT))
				.ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Presets the field from the caller's projectId parameter, converted through
		// ObjectConverterWrapper.
		this.getModel().setValue(PROJECT, getSourceProjectId());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		if (PROJECT.equals(beforeF7SelectEvent.getProperty().getName())) {
			// Unlike ProjectSelectorPlugin, the equipment's project list is queried on every F7
			// opening, with no page cache and no project excluded.
			Long equipmentId = ObjectConverterWrapper
					.getLong(this.getView().getFormShowParameter().getCustomParam("equipmentId"));
			// 获取该设备下所有的项目
			List<Object> projectIdList = WorkPackageUtils.listProjectIdByEquipmentId(equipmentId);
			List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
			customQFilters.add(new QFilter("id", "in", projectIdList));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("btnok".equals(control.getKey())) {
			// Reads the "_id" companion property for the primary key; the cast to long requires it
			// to hold a Long.
			long selectedProjectId = (long) this.getModel().getValue(PROJECT + "_id");
			this.getView().returnDataToParent(selectedProjectId);
			this.getView().close();
		}
	}

	/**
	 * <p>
	 * 获取单项目选择器的源数据主项目ID
	 * </p>
	 * 
	 * @return 主项目ID
	 */
	private long getSourceProjectId() {
		Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
		return ObjectConverterWrapper.getLong(projectId);
	}
}
