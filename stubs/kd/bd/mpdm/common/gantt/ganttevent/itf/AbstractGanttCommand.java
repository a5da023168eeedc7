// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;

/**
 * A command that a gantt menu sends. After execute the gantt saves the command's log model, if it set one,
 * with result "0" and errorMsg as the cause when errorMsg is set, or the message of a KDBizException that execute
 * threw (which the user sees as an error).
 */
public abstract class AbstractGanttCommand {
    protected GanttLogModel ganttLogModel;
    protected String errorMsg;

    public abstract void execute(GanttCommandContext ctx);

    public abstract String getCommondNumber();

    public abstract String getCommondName();

    public GanttLogModel getGanttLogModel() {
        return ganttLogModel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
