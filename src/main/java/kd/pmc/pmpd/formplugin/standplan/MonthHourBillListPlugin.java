/*
 * Backs a list of monthly hour bills. Toolbar items either start a month-hour calculation through
 * AutoCalMonthHourTaskHelper for the previous or the current month, or open a modal setting form
 * for the scheduled calculation task. That form opens only when the schedule record keyed by
 * taskplanid exists. In the filter panel, the resource plan picker offers only plans with publish
 * status 0 and version 0, and the chosen values are moved onto the resourceplan.id field before
 * the list is filtered.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.resourceplan.task.AutoCalMonthHourTaskHelper;

public class MonthHourBillListPlugin extends AbstractListPlugin {
	
	/**
	 * Primary key of the schedule record: autoCalSet checks that it exists and passes it to the
	 * setting form as taskplanobj.
	 */
	private String taskplanid="2S+FNV4EUWJ=";
	private String taskplanEntity="sch_schedule";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "autocalset":
			this.autoCalSet();
			break;
		case "lastmonth":
			// The flag picks the period, false here for the last month and true below for the
			// current month, and this list plugin is handed to the helper.
			AutoCalMonthHourTaskHelper.calMonthHour(false, this);
			break;
		case "curmonth":
			AutoCalMonthHourTaskHelper.calMonthHour(true, this);
			break;
		}
	}
	
	private void autoCalSet() {
	    if(this.checkIsCanShowForm()){
	        final FormShowParameter parameter = new FormShowParameter();
	        parameter.setFormId("pmpd_monthhoursetting");
	        parameter.getOpenStyle().setShowType(ShowType.Modal);
	        parameter.setCustomParam("taskplanobj", taskplanid);
	        this.getView().showForm(parameter);
	    }else{
	        this.getView().showErrorNotification(ResManager.loadKDString("未定义后台定时计算任务，请联系管理员。", "MonthHourBillListPlugin_0", "mmc-pmpd-formplugin", new Object[0]));
	    }
	}
	
	private boolean checkIsCanShowForm() {
	    return QueryServiceHelper.exists(this.taskplanEntity, this.taskplanid);
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if (args.getFieldName().contains("resourceplanf7")) {
			args.getQfilters().add(new QFilter("pulishstatus", "=", "0"));
			args.getQfilters().add(new QFilter("version", "=", 0L));
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		// The matching filters are copied out before removeIf drops them, so their values survive
		// the removal. For example, resourceplanf7 = 123 becomes resourceplan.id = 123 with the
		// same compare operator.
		List<QFilter> filters = e.getQFilters().stream().filter(qFilter -> qFilter.getProperty().contains("resourceplanf7")).collect(Collectors.toList());
		e.getQFilters().removeIf(qFilter -> qFilter.getProperty().contains("resourceplanf7"));
		if (CollectionUtils.isNotEmpty(filters)) {
			filters.forEach(f -> e.getQFilters().add(new QFilter("resourceplan.id", f.getCP(), f.getValue())));
		}
		e.setOrderBy("entryentity.seq");
	}
}
