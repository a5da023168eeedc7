/*
 * Deprecated Gantt command with no effect: execute leaves the context untouched, and the number,
 * name and updateResourceData results are all null, so any caller reading them must accept null.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;

@Deprecated
public class AdjustResourcePlanCommand extends AbstractGanttCommand {
    private static String ITEM = "item";
    private static String TARGETGANTTTYPE = "targetGanttType";
    private static String TARGETGROUPID = "targetGroupId";

    public AdjustResourcePlanCommand() {
    }

    public void execute(GanttCommandContext ctx) {
    }

    public String getCommondNumber() {
        return null;
    }

    public String getCommondName() {
        return null;
    }

    /**
     * Returns null for every context and log model passed in, whatever their contents.
     */
    public static String updateResourceData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
        return null;
    }

    private static void sendResourceData(GanttCommandContext ctx, String dataModelType) {
    }
}
