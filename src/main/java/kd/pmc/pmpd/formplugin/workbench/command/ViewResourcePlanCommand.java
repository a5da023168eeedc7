/*
 * Handles the right-click detail view of a resource plan row. It maps the clicked entry to its
 * owning bill id and number, creates the log model with that number, and opens the bill through
 * GanttCommandUtils using the task's meta key as the form.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 资源计划中查看资源计划
 */
public class ViewResourcePlanCommand extends AbstractGanttCommand {
	@Override
	public void execute(GanttCommandContext ctx) {

		

		// 右键任务实体id
		GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());

		// When no entry tag is cached for the task's data model type, the entry id is used
		// directly as the bill id.
		long objId = Long.parseLong(taskModel.getTaskEntryId());
		String entryTag = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), taskModel.getDataModelType(),
				"entryTag");

		ListView view = (ListView) ctx.getView();

		String metaKey = view.getListModel().getEntityId();

		// 按分录id查出所属单据id和编号
		String number = null;
		if (StringUtils.isNotBlank(entryTag)) {
			QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", objId);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, "id,billno", qFilter.toArray());
			// A missing owning bill ends the command with a tip, before any log model is created
			// or form opened.
			if (!Objects.nonNull(dynamicObject)) {
				String msg = String.format(
						ResManager.loadKDString("该分录数据不存在。", "ViewResourcePlanCommand_1", "mmc-pmpd-formplugin", new Object[0]),
						getCommondName());
				ctx.getView().showTipNotification(msg);
				return;
			}
			objId = dynamicObject.getLong("id");
			number = dynamicObject.getString("billno");
		}
		// logModle
		ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), number, null, null);

		// The form comes from the task model's meta key, which need not be the list entity queried
		// above.
		GanttCommandUtils.showBillForm(ctx, objId, taskModel.getMetaKey());

	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("详情查看", "ViewResourcePlanCommand_0", "mmc-pmpd-formplugin", new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "viewResourcePlan";
	}
}
