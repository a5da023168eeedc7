/*
 * Gantt command with the number workload. The static commonName and commonNumber give its name and
 * number without an instance, and the instance getters delegate to them, so both routes always
 * return the same values.
 */
package kd.pmc.pmpd.formplugin.personplan.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;

/**
 * 工作量平衡
 */
public class WorkloadProdCommand extends AbstractGanttCommand {
    public void execute(GanttCommandContext ctx) throws KDBizException {

    }

    public void showSlideBill(ListView view){

    }

    public String getCommondNumber() {
        // Delegating here keeps the instance value equal to the static one used elsewhere.
        return commonNumber();
    }

    public String getCommondName() {
        return commonName();
    }

    public static String commonName() {
        // Looks up key WorkloadProdCommand_0 in the mmc-pmpd-formplugin resources, with the
        // Chinese literal as the default text.
        return ResManager.loadKDString("工作量平衡","WorkloadProdCommand_0","mmc-pmpd-formplugin", new Object[0]);
    }

    public static String commonNumber() {
        return "workload";
    }
}
