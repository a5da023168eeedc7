/*
 * Controls what can be edited on a project human-resource planning bill, which has role rows in
 * "entryentity" and assigned-people rows in "subentryentity" under each role. What is editable
 * depends on the bill status, on whether the form was opened with the "distribution" custom
 * parameter, and on the current user. The creator and the listed administrators have full
 * authority; other users may only edit the people rows of roles whose role administrators include
 * them. The page cache holds the last selected role row under "entryentity_line" and a
 * "distribution" flag set when the data is bound; the row-click handlers read both. Pickers hide
 * roles and enterprise resources already used. Operation hooks stop people rows from exceeding the
 * requirement count and block submit when the people rows fail validation.
 */
package kd.pmc.pmbd.formplugin.base.humanresources;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmbd.common.util.ProjectHumanResourcePlanningUtil;

/**
 * 功能描述 项目人力资源规划-编辑页面插件
 *
 */
public class ProjectHumanResourcePlanningEdit extends AbstractFormPlugin
		implements BeforeF7SelectListener, RowClickEventListener {
	/**
	 * Hooks this plugin to the role and enterprise-resource pickers and to role-row clicks; each
	 * control is null-checked, so a form without one of them still loads.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit role = (BasedataEdit)this.getControl("role");
		if (role != null) {
			role.addBeforeF7SelectListener(this);
		}
		BasedataEdit enterprisehmrespo = (BasedataEdit)this.getControl("enterprisehmrespo");
		if (enterprisehmrespo != null) {
			enterprisehmrespo.addBeforeF7SelectListener(this);
		}

		Control entryGrid = this.getView().getControl("entryentity");
		if (entryGrid != null) {
			((EntryGrid)entryGrid).addRowClickListener(this);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		String key = entryGrid.getKey();
		if (StringUtils.equalsIgnoreCase(key,"entryentity")) {
			// When the click carries no usable row, the cached row (default 0) is selected again
			// so a role row stays selected. For example, with cache "2" and row -1, row 2 is
			// reselected. Otherwise the clicked row is remembered for later fallbacks.
			if (entryGrid.getSelectRows().length == 0 || evt.getRow() < 0) {
				String line = this.getPageCache().get("entryentity_line");
				if (line == null) {
					line = "0";
				}

				entryGrid.selectRows(Integer.parseInt(line));
				this.getPageCache().put("entryentity_line", line);
			} else {
				this.getPageCache().put("entryentity_line", String.valueOf(evt.getRow()));
			}
			String status = (String)this.getModel().getValue("billstatus");
			// Submitted or audited bills (B or C) lock the people rows for every user, except when
			// the form was opened in distribution mode. In every other case, the per-row check for
			// role administrators decides.
			if (!"distribution".equals(this.getPageCache().get("distribution")) && (StringUtils.equalsIgnoreCase(status,"B") || StringUtils.equalsIgnoreCase(status,"C"))) {
				this.setSubentryEntityEnable(false);
			} else {
				this.roleEntryRowClick(evt);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
		String status = (String)this.getModel().getValue("billstatus");
		// Distribution mode leaves only Save usable and hides row, delete, modify, submit and
		// audit actions. The cache flag set here is what lets later row clicks bypass the status
		// lock.
		if ("distribution".equals(paramsMap.get("distribution"))) {
			this.getPageCache().put("distribution", paramsMap.get("distribution").toString());
			this.getView().setEnable(Boolean.TRUE, new String[]{"bar_save"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"newentry", "deleteentry", "bar_del", "bar_modify", "bar_submit", "bar_saveandnew", "bar_audit"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"newentry", "deleteentry", "bar_del", "bar_modify", "bar_submit", "bar_saveandnew", "bar_audit"});
			this.authorityControlForDistribution();
		} else if (StringUtils.equalsIgnoreCase(status,"A")) {
			this.authorityControl();
		} else if (StringUtils.equalsIgnoreCase(status,"B") || StringUtils.equalsIgnoreCase(status,"C")) {
			String userId = RequestContext.get().getUserId();
			DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
			DynamicObjectCollection administrators = (DynamicObjectCollection)this.getModel().getValue("administrators");
			if (!ProjectHumanResourcePlanningUtil.isAuthority(userId, creator) && !ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators)) {
				this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_audit"});
			}
			this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "deleteentrypeople", "newentrypeople"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "deleteentrypeople", "newentrypeople"});
			this.setSubentryEntityEnable(false);
		}

	}

	/**
	 * Ignores a null event or a change without a property name; otherwise each entry of the change
	 * set is handled on its own with the shared property name.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		if (event == null) {
			return;
		}
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		if (StringUtils.isBlank(propertyName)) {
			return;
		}
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas) {
			this.propertyChanged(changeData, propertyName);
		}
	}

	private void propertyChanged(ChangeData changeData, String propertyName) {
		Object oldObject = changeData.getOldValue();
		Object newObject = changeData.getNewValue();
		DynamicObject propertyValueCDDE = changeData.getDataEntity();
		// Values that are equal as case-insensitive strings are skipped, so re-entering "5" over 5
		// does nothing. A null on either side always counts as a change.
		if (oldObject == null || newObject == null || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
			int rowIndex = changeData.getRowIndex();
			if (StringUtils.equalsIgnoreCase(propertyName,"requirementnumber")) {
				this.requirementNumberChange(oldObject, newObject, propertyValueCDDE, rowIndex);
			} else if (StringUtils.equalsIgnoreCase(propertyName,"role")) {
				this.roleChange(oldObject, newObject, propertyValueCDDE, rowIndex);
			} else if (StringUtils.equalsIgnoreCase(propertyName,"enterprisehmrespo")) {
				this.enterPriseHmResPoChange(oldObject, newObject, propertyValueCDDE, rowIndex);
			}
		}
	}

	/**
	 * Only setting a value stamps the distributing user and time on the row; clearing the field
	 * leaves the earlier stamp in place.
	 */
	private void enterPriseHmResPoChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if (newObject != null) {
			this.getModel().setValue("distributionperson", RequestContext.get().getUserId(), rowIndex);
			this.getModel().setValue("distributiondatetime", new Date(), rowIndex);
		}
	}

	/**
	 * The role or resource handler fills the filter list according to which picker opened. Any
	 * filters are added to the list filter, so already-used items do not appear in the picker.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control)evt.getSource();
		String key = con.getKey();
		List<QFilter> qfilters = new ArrayList();
		ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
		if (StringUtils.equalsIgnoreCase(key,"role")) {
			this.beforeRoleSelect(evt, qfilters);
		} else if (StringUtils.equalsIgnoreCase(key,"enterprisehmrespo")) {
			this.beforeEnterriseHmResPoSelect(evt, qfilters);
		}
		if (!qfilters.isEmpty()) {
			listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate)e.getSource();
		String operateKey = formOperate.getOperateKey();
		// Before adding a person, the requirement count is checked. Before submit, the validation
		// result is checked: a message stored under FALSE is shown as a tip and cancels the
		// submit.
		if (StringUtils.equals(operateKey, "newentrypeople")) {
			this.autoSetSubentryEntity(e);
		} else if (StringUtils.equals(operateKey, "submit")) {
			DynamicObjectCollection roleEntityColl = this.getModel().getEntryEntity("entryentity");
			Map<Boolean, String> sussess = ProjectHumanResourcePlanningUtil.checkSubentryEntity(roleEntityColl);
			if (sussess != null && sussess.get(Boolean.FALSE) != null) {
				this.getView().showTipNotification(ResManager.loadKDString(sussess.get(Boolean.FALSE), "ProjectHumanResourcePlanningEdit_3", "ProjectHumanResourcePlanningEdit_0", new Object[0]));
				e.setCancel(true);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate formOperate = (FormOperate)e.getSource();
		String operateKey = formOperate.getOperateKey();
		// A successful submit or audit locks saving and the subentry. Unsubmit and unaudit unlock them again.
		// Other operations change nothing here.
		if (!StringUtils.equals(operateKey, "submit") && !StringUtils.equals(operateKey, "audit")) {
			if (StringUtils.equals(operateKey, "unsubmit") || StringUtils.equals(operateKey, "unaudit")) {
				this.getView().setEnable(Boolean.TRUE, new String[]{"bar_save", "deleteentrypeople", "newentrypeople"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "deleteentrypeople", "newentrypeople"});
				this.setSubentryEntityEnable(true);
			}
		} else if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "deleteentrypeople", "newentrypeople"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "deleteentrypeople", "newentrypeople"});
			this.setSubentryEntityEnable(false);
		}

	}

	/**
	 * For a new people row, the role name is copied from the first selected role row and the
	 * current user and time are stamped. Only the index of the first added row is filled, and
	 * nothing is filled when no role row is selected.
	 */
	public void afterAddRow(AfterAddRowEventArgs e) {
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		if (rowDataEntities != null && rowDataEntities.length != 0) {
			String entityName = e.getEntryProp().getName();
			int rowIndex = rowDataEntities[0].getRowIndex();
			if ("subentryentity".equals(entityName)) {
				EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
				int[] selectedRows = grid.getSelectRows();
				if (selectedRows != null && selectedRows.length > 0) {
					DynamicObject roleObj = this.getModel().getEntryRowEntity("entryentity", selectedRows[0]);
					this.getModel().setValue("rolename", roleObj.getString("role.name"), rowIndex);
					this.getModel().setValue("distributionperson", RequestContext.get().getUserId(), rowIndex);
					this.getModel().setValue("distributiondatetime", new Date(), rowIndex);
				}
			}
		}

	}

	/**
	 * Users with full authority are left unchanged here. For others, the people rows are enabled
	 * only if their user id matches one of the selected role row's administrators, and are locked
	 * otherwise. An empty role entry returns without change.
	 */
	private void roleEntryRowClick(RowClickEvent evt) {
		String userId = RequestContext.get().getUserId();
		if (!this.isAllAuthority(userId)) {
			DynamicObjectCollection roleEntityColl = this.getModel().getEntryEntity("entryentity");
			if (roleEntityColl.isEmpty()) {
				return;
			}

			int line = evt.getRow();
			// A row index of -1 falls back to the row remembered in the page cache.
			if (line < 0) {
				line = Integer.parseInt(this.getPageCache().get("entryentity_line"));
			}

			this.getPageCache().put("entryentity_line", String.valueOf(line));
			DynamicObjectCollection roleAdministrators = (DynamicObjectCollection)roleEntityColl.get(line).get("roleadministrators");
			Iterator administratorIterator = roleAdministrators.iterator();

			while(administratorIterator.hasNext()) {
				DynamicObject roleAdministrator = (DynamicObject)administratorIterator.next();
				if (StringUtils.equalsIgnoreCase(userId, roleAdministrator.getString("fbasedataid.id"))) {
					this.setSubentryEntityEnable(true);
					return;
				}
			}

			this.setSubentryEntityEnable(false);
		}

	}

	/**
	 * Disables every header field of the bill type, then picks role row 0. Users with full
	 * authority get the people add and delete actions back. Other users keep the people rows
	 * editable only if they administer row 0.
	 */
	private void authorityControlForDistribution() {
		String userId = RequestContext.get().getUserId();
		DynamicObjectCollection roleEntityColl = this.getModel().getEntryEntity("entryentity");
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pmbd_project_hm_res_pl1");
		// An empty exclusion set means no header field is skipped; passing null would instead skip
		// every field in setEnable.
		Set<String> excludeProperties = new HashSet(1);
		this.setEnable(obj, Boolean.FALSE, excludeProperties);
		if (!this.isAllAuthority(userId)) {
			EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
			Set<Integer> isRoleAdministrators = ProjectHumanResourcePlanningUtil.getIsRoleAdministrators(roleEntityColl, userId);
			grid.selectRows(0);
			if (!isRoleAdministrators.contains(0)) {
				this.setSubentryEntityEnable(false);
			}
		} else {
			if (roleEntityColl != null && roleEntityColl.size() > 0) {
				EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
				grid.selectRows(0);
			}

			this.getView().setEnable(Boolean.TRUE, new String[]{"deleteentrypeople", "newentrypeople"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"deleteentrypeople", "newentrypeople"});
		}

	}

	/**
	 * In draft status, users without full authority lose header editing, Submit and Delete, and
	 * cannot add or delete role rows. If role rows exist, row 0 is selected and its people rows
	 * are locked unless the user administers it. Save, modify and submit are disabled when the
	 * user administers no role at all. With no role rows, saving and people actions are disabled
	 * outright.
	 */
	private void authorityControl() {
		String userId = RequestContext.get().getUserId();
		DynamicObjectCollection roleEntityColl = this.getModel().getEntryEntity("entryentity");
		if (!this.isAllAuthority(userId)) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("pmbd_project_hm_res_pl1");
			Set<String> excludeProperties = new HashSet(1);
			this.setEnable(obj, Boolean.FALSE, excludeProperties);
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_del"});
			if (roleEntityColl != null && roleEntityColl.size() > 0) {
				EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
				Set<Integer> isRoleAdministrators = ProjectHumanResourcePlanningUtil.getIsRoleAdministrators(roleEntityColl, userId);
				grid.selectRows(0);
				if (!isRoleAdministrators.contains(0)) {
					this.setSubentryEntityEnable(false);
				}

				if (isRoleAdministrators.isEmpty()) {
					this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "bar_saveandnew", "bar_modify", "bar_submit"});
				}
			} else {
				this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "bar_saveandnew", "bar_submit", "deleteentrypeople", "newentrypeople"});
			}

			this.getView().setEnable(Boolean.FALSE, new String[]{"newentry", "deleteentry"});
		} else if (roleEntityColl != null && roleEntityColl.size() > 0) {
			EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
			grid.selectRows(0);
		}

	}

	/**
	 * Builds an empty object of the people-row type only to read its property list. Each property
	 * is toggled for every existing row, and the people add and delete buttons are toggled too.
	 * Rows added after this call are not covered.
	 */
	private void setSubentryEntityEnable(boolean bool) {
		DynamicObjectCollection subentryEntityColl = this.getModel().getEntryEntity("subentryentity");
		if (subentryEntityColl != null) {
			DynamicObject subentryEntityObj = new DynamicObject(subentryEntityColl.getDynamicObjectType());
			this.setEnable(subentryEntityObj, bool, subentryEntityColl.size());
			this.getView().setEnable(bool, new String[]{"deleteentrypeople", "newentrypeople"});
		}

	}

	/**
	 * Full authority means the user is the bill's creator or appears in its administrators list.
	 */
	private boolean isAllAuthority(String userId) {
		DynamicObject creator = (DynamicObject)this.getModel().getValue("creator");
		DynamicObjectCollection administrators = (DynamicObjectCollection)this.getModel().getValue("administrators");
		return ProjectHumanResourcePlanningUtil.isAuthority(userId, creator) || ProjectHumanResourcePlanningUtil.isAuthority(userId, administrators);
	}

	/**
	 * Toggles fields cell by cell, once for each property in each of the first size rows. For
	 * example, 3 rows and 5 properties give 15 setEnable calls.
	 */
	private void setEnable(DynamicObject obj, Boolean bool, int size) {
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();

		for(int i = 0; i < size; ++i) {
			Iterator propertyIterator = properties.iterator();

			while(propertyIterator.hasNext()) {
				IDataEntityProperty pro = (IDataEntityProperty)propertyIterator.next();
				this.getView().setEnable(bool, i, new String[]{pro.getName()});
			}
		}

	}

	/**
	 * Toggles header-level fields by name, skipping any name in the exclusion set; a null set
	 * toggles nothing.
	 */
	private void setEnable(DynamicObject obj, Boolean bool, Set<String> excludeProperties) {
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		Iterator propertyIterator = properties.iterator();

		while(propertyIterator.hasNext()) {
			IDataEntityProperty pro = (IDataEntityProperty)propertyIterator.next();
			if (excludeProperties != null && !excludeProperties.contains(pro.getName())) {
				this.getView().setEnable(bool, new String[]{pro.getName()});
			}
		}

	}

	/**
	 * Pushes the new role name into every people row of the changed role row, rewriting only rows
	 * whose name differs. Clearing the role clears every name.
	 */
	private void roleChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		DynamicObject roleObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
		DynamicObjectCollection subentryEntityCollection = roleObj.getDynamicObjectCollection("subentryentity");
		if (subentryEntityCollection != null && subentryEntityCollection.size() > 0) {
			DynamicObject role = (DynamicObject)newObject;
			String newRole = null;
			if (newObject != null) {
				newRole = role.getString("name");
			}

			for(int i = 0; i < subentryEntityCollection.size(); ++i) {
				if (newRole == null) {
					this.getModel().setValue("rolename", null, i);
				} else if (!newRole.equals(subentryEntityCollection.get(i).getString("rolename"))) {
					this.getModel().setValue("rolename", newRole, i);
				}
			}
		}

	}

	/**
	 * A new requirement count below the number of assigned people rows is reverted to the old
	 * value, with a warning. For example, with 3 people assigned, setting 2 restores the previous
	 * count.
	 */
	private void requirementNumberChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		DynamicObjectCollection subentryEntityCollection = this.getModel().getEntryEntity("subentryentity");
		if (subentryEntityCollection != null && subentryEntityCollection.size() > 0) {
			int size = (Integer)newObject;
			if (size < subentryEntityCollection.size()) {
				this.getModel().setValue("requirementnumber", oldObject, rowIndex);
				this.getView().showTipNotification(ResManager.loadKDString("请先删除分录后再修改需求人数，需求人数不可小于分配人数。", "ProjectHumanResourcePlanningEdit_1", "mmc-pmpd-formplugin", new Object[0]));
			}
		}

	}

	/**
	 * Collects the enterprise-resource ids already used in the people rows and excludes them from
	 * the picker, so one resource cannot be assigned twice. Rows without a resource add nothing.
	 */
	private void beforeEnterriseHmResPoSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		DynamicObjectCollection subentryEntityCollection = this.getModel().getEntryEntity("subentryentity");
		if (subentryEntityCollection != null && subentryEntityCollection.size() > 0) {
			Set<Long> enterriseHmResPoSet = new HashSet(subentryEntityCollection.size());
			Iterator rowIterator = subentryEntityCollection.iterator();

			while(rowIterator.hasNext()) {
				DynamicObject dynamicObject = (DynamicObject)rowIterator.next();
				Long id = dynamicObject.getLong("enterprisehmrespo.id");
				if (id != null) {
					enterriseHmResPoSet.add(id);
				}
			}

			QFilter qFilter = new QFilter("id", "not in", enterriseHmResPoSet);
			qfilters.add(qFilter);
		}

	}

	/**
	 * Cancels adding a person once the selected role already has as many people as it requires.
	 * With a requirement of 2 and 2 rows, the add is cancelled; with a requirement of 0, every add
	 * is cancelled.
	 */
	private void autoSetSubentryEntity(BeforeDoOperationEventArgs e) {
		EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
		int[] selectedRows = grid.getSelectRows();
		if (selectedRows != null && selectedRows.length > 0) {
			DynamicObject roleObj = this.getModel().getEntryRowEntity("entryentity", selectedRows[0]);
			DynamicObjectCollection subRowObjs = roleObj.getDynamicObjectCollection("subentryentity");
			int requirementNumber = roleObj.getInt("requirementnumber");
			if (requirementNumber <= subRowObjs.size()) {
				this.getView().showTipNotification(ResManager.loadKDString("分配人员数量不得超过需求人数。", "ProjectHumanResourcePlanningEdit_2", "mmc-pmpd-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}

	}

	/**
	 * Excludes from the role picker every role already present on any role row, the row being
	 * edited included, so each role appears at most once on the bill.
	 */
	private void beforeRoleSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
		DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity("entryentity");
		if (entryEntityCollection != null && entryEntityCollection.size() > 0) {
			Set<String> roleSet = new HashSet(entryEntityCollection.size());
			Iterator rowIterator = entryEntityCollection.iterator();

			while(rowIterator.hasNext()) {
				DynamicObject dynamicObject = (DynamicObject)rowIterator.next();
				String id = dynamicObject.getString("role.id");
				if (id != null) {
					roleSet.add(id);
				}
			}

			QFilter qFilter = new QFilter("id", "not in", roleSet);
			qfilters.add(qFilter);
		}

	}
}
