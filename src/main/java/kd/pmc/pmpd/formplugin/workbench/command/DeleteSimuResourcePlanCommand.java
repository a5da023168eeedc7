/*
 * Handles the right-click delete of a resource plan row in a simulation version's Gantt list. It
 * maps the clicked entry to its owning bill and refuses the delete unless that bill was created
 * after the simulation version. It then deletes the bill, rebuilds the data for the current Gantt
 * view from the cached build context, and sends that data to the Gantt control as a refresh
 * message. The entry tag and the build context are both read from the page cache, keyed by the
 * task's data model type.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.enums.GanttViewTypeEnum;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModeToDoViewDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelResouceViewDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.build.impl.GanttModelTaskViewDataBuild;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 删除模拟版本资源分录
 */
public class DeleteSimuResourcePlanCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ctx) {

		
		// 右键任务实体id
		GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());

		// The task carries an entry id. When no entry tag is cached, this value is used unchanged
		// as the bill id in the filters below.
		long objId = Long.parseLong(taskModel.getTaskEntryId());
		String entryTag = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), taskModel.getDataModelType(),
				"entryTag");

		ListView view = (ListView) ctx.getView();

		String metaKey = ((ListView) ctx.getView()).getListModel().getEntityId();

		// 按分录id查出所属单据id
		if (StringUtils.isNotBlank(entryTag)) {
			// Filtering on the entry's id field of the list entity finds the bill that owns the
			// entry; for example, entry tag "x" gives the field "x.id".
			QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", objId);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, "id", qFilter.toArray());
			// No owning bill means the command stops with a tip, and nothing is logged or deleted.
			if (!Objects.nonNull(dynamicObject)) {
				String msg = String.format(
						ResManager.loadKDString("该分录数据不存在。", "DeleteSimuResourcePlanCommand_4", "mmc-pmpd-formplugin", new Object[0]),
						getCommondName());
				ctx.getView().showTipNotification(msg);
				return;
			}
			objId = dynamicObject.getLong("id");

		}

		// 删除
		QFilter qFilter = new QFilter("id", "=", objId);

		// The bill number feeds the log model, and createtime is compared with the version below.
		// A null result leaves the log number null and skips the deletion branch entirely.
		DynamicObject taskDyn = QueryServiceHelper.queryOne(metaKey, "id, createtime, billno", qFilter.toArray());

		// logmodel
		ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), taskDyn == null ? null : taskDyn.getString("billno"),
				null, null);
		ganttLogModel.setName(
				ResManager.loadKDString("删除", "DeleteSimuResourcePlanCommand_3", "mmc-pmpd-formplugin", new Object[0]));

		// 只能删除模拟版本新增的数据
		String versionId = (String) view.getFormShowParameter().getCustomParam("versionId");
		// The version id must be a custom parameter of the list's show parameter; Long.parseLong
		// throws if it is absent or not numeric.
		QFilter versionQFilter = new QFilter("id", "=", Long.parseLong(versionId));

		DynamicObject versionDyn = QueryServiceHelper.queryOne("mpdm_gantt_version", "id, createtime",
				versionQFilter.toArray());
		if (Objects.nonNull(taskDyn) && Objects.nonNull(versionDyn)) {
			// Records created at or before the version's creation time are refused. For example, a
			// version created at 10:00 and a record created at 09:30 give compareTo >= 0, so only
			// the tip and errorMsg are set.
			if (versionDyn.getDate("createtime").compareTo(taskDyn.getDate("createtime")) >= 0) {
				String showMsg = ResManager.loadKDString("只可删除模拟版本新增的数据。", "DeleteSimuResourcePlanCommand_0",
						"mmc-pmpd-formplugin", new Object[0]);
				ctx.getView().showTipNotification(showMsg);
				errorMsg = showMsg;
				return;
			}

			// The delete reuses the bill-id filter built above, so the whole owning bill is
			// removed, not only the entry.
			DeleteServiceHelper.delete(metaKey, qFilter.toArray());
			view.showSuccessNotification(
					ResManager.loadKDString("删除成功。", "DeleteSimuResourcePlanCommand_1", "mmc-pmpd-formplugin", new Object[0]));

			// 刷新右侧视图
			GanttBuildContext context = (GanttBuildContext) GanttCacheUtils.getCacheBigObjectWithDataModel(
					view.getPageCache(), taskModel.getDataModelType(), "ganttBuildContext");

			// The cached build context supplies the data model type and the source object used to
			// choose which view's data to rebuild.
			String dataModelType = context.getDataModelType();

			String ganttType = taskModel.getGanttType();

			DynamicObject dataModelEntity = GanttUtils.getDataModelEntity(context.getmGanttSourceObj(), dataModelType);

			Map<String, Object> groupData;

			if (ganttType.equals("todo")) {
				// 待办工作事项
				GanttModeToDoViewDataBuild toDoViewDataBuild = new GanttModeToDoViewDataBuild();
				groupData = toDoViewDataBuild.getToDoData(context, entryTag);

			} else if (StringUtils.equals(GanttViewTypeEnum.TASK.getValue(), dataModelEntity.getString("gantttype"))) {
				// 任务视图
				GanttModelTaskViewDataBuild taskViewDataBuild = new GanttModelTaskViewDataBuild();
				groupData = taskViewDataBuild.getTaskViewData(context, entryTag);
			} else {
				// 资源视图
				GanttModelResouceViewDataBuild resouceViewDataBuild = new GanttModelResouceViewDataBuild();
				groupData = resouceViewDataBuild.getResourceData(context, entryTag);
			}

			// The rebuilt data goes under the Gantt type key next to the type name itself. The
			// message is sent to the control named by the filter argument's control key.
			Map<String, Object> resultMap = GanttUtils.getReResult("gtRefreshGanttData");

			resultMap.put("success", Boolean.TRUE);

			Map<String, Object> pageData = new HashMap<>(3);
			pageData.putAll(groupData);
			resultMap.put(ganttType, pageData);
			resultMap.put("ganttType", ganttType);

			GanttUtils.sendGanttMessage(ctx.getView(), ctx.getFilterArg().getCtlKey(), resultMap);
		}
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("右键删除模拟版本检修资源计划", "DeleteSimuResourcePlanCommand_2", "mmc-pmpd-formplugin",
				new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "deleteSimuResource";
	}
}
