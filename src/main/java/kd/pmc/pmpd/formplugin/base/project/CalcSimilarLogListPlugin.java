/*
 * Drives the list of calculation logs. Outside lookup mode, it defaults the main-organization
 * filter to the current request's organization. Its stop button loads the selected log and stops
 * each task that is still running. It then saves the log with status C and refreshes the list
 * column.
 */
package kd.pmc.pmpd.formplugin.base.project;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class CalcSimilarLogListPlugin extends AbstractListPlugin {

	/**
	 * Holds the organization id last applied as the filter default; it stays 0 until a matching
	 * filter column is found.
	 */
	private long orgId = 0L;
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
	       //判断是否是F7查询页面，若不是则设置过滤条件
		if (listShowParameter.isLookUp()) {
			return;
		}
		CommonFilterColumn orgColumn = this.buildOrgFilterColumn();
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // The match depends on CommonFilterColumn equality with the column built here, whose key
        // is the main-organization field plus ".id".
        if(filterColumnList.contains(orgColumn)){
            FilterColumn orgColumnt = filterColumnList.stream().filter(column -> column.equals(orgColumn)).findFirst().get();
            orgId = RequestContext.get().getOrgId();
            // The organization id is set as a string default value.
            orgColumnt.setDefaultValue(String.valueOf(orgId));
        }
	}
	
	 /**
     * 创建组织字段对象
     */
    private CommonFilterColumn buildOrgFilterColumn() {
        // Builds a required, multi-select enum filter column on the bill's main-organization
        // field; its caption is that field key, and its display field is projectorg.name.
        String mainOrgKey = this.getBillEntityType().getMainOrg();
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setKey(mainOrgKey + ".id");
        orgColumn.setMustInput(true);
        orgColumn.setType("enum");
        orgColumn.setCaption(new LocaleString(mainOrgKey));
        orgColumn.setFieldName("projectorg.name");
        orgColumn.setEntityField(false);
        orgColumn.setMulti(true);
        orgColumn.setMultiLine(true);
        return orgColumn;
    }
    
    private BillEntityType getBillEntityType() {
        // The list model's data entity type is cast to a bill type, which is what provides the
        // main-organization key.
        return (BillEntityType)((IListView)this.getView()).getListModel().getDataEntityType();
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 停止
		if (itemKey.equals("btnstop")) {
			BillList list = this.getView().getControl("billlistap");
			// 当前选中行
			ListSelectedRow row = list.getCurrentSelectedRowInfo();
			// With no selected row, the stop button does nothing.
			if (row == null) {
				return;
			}
			Object pk = row.getPrimaryKeyValue();
			// 加载运算日志
			DynamicObject logObj = BusinessDataServiceHelper.loadSingle(pk, "pmpd_calcsimilar_log");
			// 运算已完成，不能进行终止操作
			if (!StringUtils.equals(logObj.getString("calstatus"), "A")) {
				getView().showErrorNotification(ResManager.loadKDString("当前任务已经执行完毕，不能进行终止运算操作。", "CalcSimilarLogListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection entrys = logObj.getDynamicObjectCollection("entry");
			if (entrys.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("当前无项目进行运算。", "CalcSimilarLogListPlugin_1", "mmc-pmpd-formplugin", new Object[0]));
				return;
			}
			for (DynamicObject entry : entrys) {
				String taskid = entry.getString("taskid");
				TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskid);
				// 任务不存在或已结束
				if (taskInfo == null || taskInfo.isTaskEnd()) {
					continue;
				}
				ScheduleServiceHelper.stopTask(taskid);
			}
			//修改状态
			logObj.set("calstatus", "C");
			SaveServiceHelper.save(new DynamicObject[] { logObj });
			this.getView().updateView("combolistcolumnap");
		}
	}
	
}
