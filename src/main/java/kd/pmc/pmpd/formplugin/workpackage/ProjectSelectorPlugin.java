/*
 * Dialog for choosing a replacement project for each non-supplementary work package version under
 * one executing work package manage record. On creation it loads those packages into the entry
 * grid. When the project F7 opens, it blocks rows whose package already has work orders and limits
 * choices to the projects of the passed equipment, minus the row's original project. Both lookups
 * are memoized as JSON in the page cache, so repeated F7 openings reuse earlier results. OK
 * returns a name-keyed map of project pairs to the parent view.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;
import kd.pmc.pmpd.formplugin.helper.WorkPackUtils;

/**
 * <p>项目选择器</p>
 *
 */
public class ProjectSelectorPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit basedataEdit = this.getControl("project");
		basedataEdit.addBeforeF7SelectListener(this);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object executeWorkPackageManageId = customParams.get("executeWorkPackageManageId");
		if(executeWorkPackageManageId == null) {
			return;
		}
		String selectFields = "id, billno, name, type, version, supplement, project";
		QFilter[] filters = new QFilter[] {
				new QFilter("manageid", "=", executeWorkPackageManageId)
		};
		// Rows come newest first by id, and the order of selectFields fixes the column indexes
		// read below: 0 is id through 6 is project.
		try(DataSet dataSet = ORM.create().queryDataSet(this.getClass().getSimpleName(), "pmpd_exec_workpack", selectFields, filters, "id desc")) {
			if(dataSet.isEmpty()) {
				return;
			}
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			TableValueSetter tvs = new TableValueSetter(new String[] {
					"workpackageid","billno", "name", "type", "version", "supplement", "originalproject"
			});
			for (Row row : dataSet) {
				// Column 5 is supplement; only rows whose value is exactly the string "0" are
				// kept, so a null supplement is skipped too.
				String supplementNo = row.getString(5);
				//只取非补充的工艺包
				if(!"0".equals(supplementNo)) {
					continue;
				}
				tvs.addRow(new Object[] {row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), supplementNo, row.get(6)});
			}
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", tvs);
			model.endInit();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		if("project".equals(beforeF7SelectEvent.getProperty().getName())) {
			int row = beforeF7SelectEvent.getRow();
			// A row whose package already has work orders cannot change project, so the F7 is
			// cancelled with a tip naming the job number field.
			if(hasWorkOrder(row)) {
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已生成，不允许修改。", "ProjectSelectorPlugin_0", "mmc-pmpd-formplugin", new Object[0])
						, LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "jobno")));
				return;
			}
			// The equipment's project ID list is fetched once per page and cached as JSON; later
			// openings deserialize it instead of calling WorkPackageUtils again.
			String cachedProjectListStr = this.getPageCache().get("cachedProjectList");
			List<Object> projectIdList;
			if(cachedProjectListStr == null) {
				Long equipmentId = ObjectConverterWrapper.getLong(this.getView().getFormShowParameter().getCustomParam("equipmentId"));
				//获取该设备下所有的项目
				projectIdList = WorkPackageUtils.listProjectIdByEquipmentId(equipmentId);
				this.getPageCache().put("cachedProjectList", SerializationUtils.toJsonString(projectIdList));
			}else {
				projectIdList = SerializationUtils.fromJsonString(cachedProjectListStr, List.class);
			}
			List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
			//当前工艺包版次的原项目ID
			long originalProjectId = (long) this.getModel().getValue("originalproject_id", row);
			//过滤掉原始项目
			projectIdList.remove(Long.valueOf(originalProjectId));
			customQFilters.add(new QFilter("id", "in", projectIdList));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if("btnok".equals(control.getKey())) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
			//转Map key项目/工序名称
			//value: 原始项目id,套面工艺包项目id
			Map<String, List<Long>> selectedProjectMap = collection.stream().filter(dy -> dy.getLong("project_id") != 0)
					.collect(Collectors.toMap(dy -> dy.getString("name")
							, dy -> Lists.newArrayList(dy.getLong("originalproject_id"), dy.getLong("project_id"))
							, (k1, k2) -> k1));
			this.getView().returnDataToParent(selectedProjectMap);
			this.getView().close();
		}
	}
	
	/**
	 * 当前版次是否生成过工单
	 */
	private boolean hasWorkOrder(int row) {
		// Results are kept per row index, as a string key in a JSON map in the page cache, so each
		// row's lookup runs at most once per page.
		String workOrderCacheStr = this.getPageCache().get("workOrderCache");
		Map<String, Boolean> workOrderCache = StringUtils.isEmpty(workOrderCacheStr) ? new HashMap<>(16) : SerializationUtils.fromJsonString(workOrderCacheStr, HashMap.class);
		String rowStr = String.valueOf(row);
		Boolean result = workOrderCache.get(rowStr);
		if(result == null) {
			// On a cache miss the row's package ID is checked through WorkPackUtils and the
			// updated map is written back to the page cache.
			long workPackageId = (long) this.getModel().getValue("workpackageid", row);
			result = WorkPackUtils.hasWorkOrder(workPackageId);
			workOrderCache.put(rowStr, result);
			this.getPageCache().put("workOrderCache", SerializationUtils.toJsonString(workOrderCache));
		}
		return result;
	}
}
