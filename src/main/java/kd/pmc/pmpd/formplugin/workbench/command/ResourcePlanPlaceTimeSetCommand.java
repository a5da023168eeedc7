/*
 * Handles the right-click split of a resource plan row by opening the pmpd_resplantime bill in a
 * modal window. It maps the clicked entry to its owning bill id and number, then checks a
 * permission item for the current view. On success it builds a show parameter for that bill,
 * passing the list's bill form id and a close callback aimed at the resource plan pre-plugin under
 * the action placetimeset. When permission is missing it only shows a tip and records the log
 * model and error message.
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
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.util.WorkBenchUtil;

/**
 * @Description 资源计划中右键拆分跳到“检修资源计划定位进度（pmpd_resplantime）”单据界面
 */
public class ResourcePlanPlaceTimeSetCommand extends AbstractGanttCommand {
	@Override
	public void execute(GanttCommandContext ctx) throws KDBizException {

		

		// 右键任务实体id
		GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());

		ListView view = (ListView) ctx.getView();

		// When no entry tag is cached for the task's data model type, the entry id is kept and
		// used directly as the bill id.
		long objId = Long.parseLong(taskModel.getTaskEntryId());
		String entryTag = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), taskModel.getDataModelType(),
				"entryTag");
		String metaKey = view.getListModel().getEntityId();

		// 按分录id查出所属单据id和编号
		String number = null;
		if (StringUtils.isNotBlank(entryTag)) {
			QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", objId);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, "id,billno", qFilter.toArray());
			// No owning bill means the command stops with a tip before the permission check.
			if (!Objects.nonNull(dynamicObject)) {
				String msg = String.format(
						ResManager.loadKDString("该分录数据不存在。", "ResourcePlanPlaceTimeSetCommand_2", "mmc-pmpd-formplugin",
								new Object[0]),
						getCommondName());
				ctx.getView().showTipNotification(msg);
				return;
			}
			objId = dynamicObject.getLong("id");
			number = dynamicObject.getString("billno");
		}

		// The permission item id is passed as-is to WorkBenchUtil. A false result stops the
		// command before any form is built.
		boolean hasPermiss = WorkBenchUtil.checkPermission(ctx.getView(), "2GKZZCDCQZ3B");
		if (!hasPermiss) {
			String msg = String.format(ResManager.loadKDString("无“%s”权限，请联系管理员。",
					"ResourcePlanPlaceTimeSetCommand_1", "mmc-pmpd-formplugin", new Object[0]), getCommondName());
			view.showTipNotification(msg);
			// logModle
			ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), number, null, null);
			this.errorMsg = msg;
			return;
		}

		// 创建表单单据参数
		FormShowParameter showParameter = GanttCommandUtils.createFormShowParamter(objId, "pmpd_resplantime");

		// A null parameter from createFormShowParamter means nothing is opened and no message is
		// shown.
		if (showParameter != null) {
			// The list view's show parameter is cast to ListShowParameter to read its bill form
			// id, which is passed on as billFormTag.
			ListShowParameter formShowParameter = (ListShowParameter) view.getFormShowParameter();
			String billFormId = formShowParameter.getBillFormId();

			showParameter.setCustomParam("billFormTag", billFormId);
			// 需关闭回调，刷新页面
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setParentPageId(view.getPageId());
			// The modal display, with this page set as parent, lets the close callback reach the
			// named plugin class under the action key placetimeset.
			CloseCallBack callBack = new CloseCallBack("kd.pmc.pmpd.formplugin.workbench.ResourcePlanPrePlugin",
					"placetimeset");
			showParameter.setCloseCallBack(callBack);
			GanttCommandUtils.showBillForm(ctx, showParameter);
		}
	}

	@Override
	public String getCommondNumber() {
		return "breakup";
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("拆分", "ResourcePlanWorkBenchPlugin_10", "mmc-pmpd-formplugin", new Object[0]);
	}
}
