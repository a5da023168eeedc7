// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;

/** Opens the bill of the clicked task bar. */
public class BarClickGtListCommand extends AbstractGanttCommand {
    @Override
    public void execute(GanttCommandContext ctx) {
        GanttTaskModel task = GanttUtils.getGanttTaskModel(ctx.getFilterArg().getFilterDataJson());
        ganttLogModel = new GanttLogModel(task.getMetaKey(), null, task.getBillId(), null);
        GanttCommandUtils.showBillForm(ctx, Long.parseLong(task.getBillId()), task.getMetaKey());
    }

    @Override
    public String getCommondNumber() {
        return "barClickGtList";
    }

    @Override
    public String getCommondName() {
        return "open bill";
    }
}
