/*
 * Handles dragging a task bar on the resource plan Gantt. It fills a drag model from the command
 * context and runs the helper's validation steps. It then recalculates times, milestones and work
 * hours before saving the result and refreshing the Gantt. The model carries the command's own log
 * model, so whatever the helper records there becomes this command's log. A loading mask covers
 * the whole run and is hidden in the finally block even when a step throws.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmpd.common.model.DragResourcePlanModel;
import kd.pmc.pmps.business.gantt.DragResourcePlanHelper;

/**
 * 拖拽任务条
 */
public class DragResourcePlanCommand extends AbstractGanttCommand {

	private static Log logger = LogFactory.getLog(DragResourcePlanCommand.class);

	private static String ITEM = "item";
	private static String TARGETGANTTTYPE = "targetGanttType";
	private static String TARGETGROUPID = "targetGroupId";

	private static String TARGETROW = "targetRow";

	public void execute(GanttCommandContext ctx) {
		try {
			// 开启loading
			ctx.getView().showLoading(new LocaleString(" "));

			// 填充模型数据,并为dragResourcePlanModel创建ganttLogModel
			DragResourcePlanModel dragResourcePlanModel = new DragResourcePlanModel();
			// The log model is attached before any helper call, so every step works on the same
			// instance that the base command holds.
			this.ganttLogModel = new GanttLogModel();
			dragResourcePlanModel.setGanttLogModel(this.ganttLogModel);
			DragResourcePlanHelper.getDragModel(ctx, dragResourcePlanModel);

			// 判断是否允许拖动
			DragResourcePlanHelper.judgeCanDrag(ctx, dragResourcePlanModel);

			// 校验固定模型
			DragResourcePlanHelper.verifyFixModel(dragResourcePlanModel);

			// 校验：不能拖动到今天前
			DragResourcePlanHelper.verifyBeforeToday(dragResourcePlanModel);

			// 计算拖拽后的时间
			DragResourcePlanHelper.updateTime(dragResourcePlanModel);

			// 拖拽里程碑的处理
			DragResourcePlanHelper.updateMileStone(dragResourcePlanModel);

			// 计算拖拽后的工时
			DragResourcePlanHelper.updateWorkHour(dragResourcePlanModel);

			// 保存
			try (TXHandle h = TX.requiresNew()) {
				// The date save and the nose-to-tail write-back share one new transaction. Any
				// exception marks it for rollback, so neither write is kept, and is then rethrown
				// to the caller.
				try {
					// 更新甘特图后台数据
					DragResourcePlanHelper.saveDate(dragResourcePlanModel);

					// 回写nose to tail属性
					DragResourcePlanHelper.saveNoseToTail(dragResourcePlanModel);

				} catch (Exception e) {
					h.markRollback();
					throw e;
				}
			}
			// The refresh is reached only when every step and the save finished without an
			// exception.
			GanttUtils.ganttRefresh(ctx.getView());
		} finally {
			ctx.getView().hideLoading();
		}
	}

	private static void sendResourceData(GanttCommandContext ctx, String orgDataModelType, String targetDataModelType) {
	}


	public static String updateResourceData(final GanttCommandContext ctx, final GanttLogModel ganttLogModel) {
		return null;
	}

	@Override
	public String getCommondNumber() {
		return null;
	}

	@Override
	public String getCommondName() {
		return null;
	}
}
