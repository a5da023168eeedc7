/*
 * Handles the right-click view of a resource plan's nose to tail record. It maps the clicked entry
 * to its owning bill id, number and customer, then looks up at most one pmpd_nosetotail record
 * whose entry references that resource plan. If none is found, it opens the pmpd_nosetotail_popup
 * form seeded with the customer and resource plan. Otherwise it opens the found record in that
 * same popup. Both paths show the popup modally with opentype set to gantt.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import java.util.List;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 资源计划中右键查看nose to tail
 */
public class ViewNoseToTailCommand extends AbstractGanttCommand {
	@Override
	public void execute(GanttCommandContext ctx) {

		

		// 右键任务实体id
		GanttTaskModel taskModel = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());

		long objId = Long.parseLong(taskModel.getTaskEntryId());
		String entryTag = GanttCacheUtils.getCacheWithDataModel(ctx.getPageCache(), taskModel.getDataModelType(),
				"entryTag");

		ListView view = (ListView) ctx.getView();

		String metaKey = view.getListModel().getEntityId();

		// 按分录id查出所属单据id、编号和客户
		String number = null;
		// The customer stays "0" when no entry tag is cached, and the new-record popup then
		// receives that value.
		String customerId = "0";

		if (StringUtils.isNotBlank(entryTag)) {
			QFilter qFilter = new QFilter(entryTag.concat(".id"), "=", objId);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(metaKey, "id,billno,customer", qFilter.toArray());
			// No owning bill means the command stops with a tip before any log model or lookup.
			if (!Objects.nonNull(dynamicObject)) {
				String msg = String.format(
						ResManager.loadKDString("该分录数据不存在。", "ViewNoseToTailCommand_1", "mmc-pmpd-formplugin", new Object[0]),
						getCommondName());
				ctx.getView().showTipNotification(msg);
				return;
			}
			objId = dynamicObject.getLong("id");
			number = dynamicObject.getString("billno");
			// The customer reference is read as a long id and turned into text for the custom
			// parameter; for example, id 123 becomes "123".
			customerId = Long.toString(dynamicObject.getLong("customer"));

		}
		// logModle
		ganttLogModel = new GanttLogModel(taskModel.getMetaKey(), number, null, null);

		// The limit of 1 keeps only the first matching primary key, so any further records
		// referencing the same plan are not considered.
		List<Object> noseIdList = QueryServiceHelper.queryPrimaryKeys("pmpd_nosetotail",
				new QFilter[] { new QFilter("entryentity.resourceplan", "=", objId) }, null, 1);
		// 如果没有则新增一张,并传入资源计划内容
		if (CollectionUtils.isEmpty(noseIdList)) {
			// This BaseShowParameter has no primary key set, so the popup opens as a new record
			// carrying the resource plan and customer.
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId("pmpd_nosetotail_popup");

			showParameter.setCustomParam("opentype", "gantt");
			showParameter.setCustomParam("customer", customerId);
			showParameter.setCustomParam("resourceplan", objId);

			GanttCommandUtils.showBillForm(ctx, showParameter);
		} else {
			// The cast assumes the primary key is returned as a Long.
			FormShowParameter formShowParamter = GanttCommandUtils.createFormShowParamter((Long) noseIdList.get(0),
					"pmpd_nosetotail_popup");
			formShowParamter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParamter.setCustomParam("opentype", "gantt");

			GanttCommandUtils.showBillForm(ctx, formShowParamter);
		}

	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("查看nose to tail", "ViewNoseToTailCommand_0", "mmc-pmpd-formplugin",
				new Object[0]);
	}

	@Override
	public String getCommondNumber() {
		return "nose to tail";
	}
}
