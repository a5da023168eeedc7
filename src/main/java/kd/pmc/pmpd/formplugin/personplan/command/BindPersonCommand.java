/*
 * Gantt command named by the localized text 绑定人员 with the command number dropInSide. It also
 * implements the close-callback interface, but neither execute nor closedCallBack acts on its
 * argument.
 */
package kd.pmc.pmpd.formplugin.personplan.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;

public class BindPersonCommand extends AbstractGanttCommand implements IGanttCommandClosedCallBack {


    public void execute(GanttCommandContext ctx) {

    }

    public String getCommondName() {
        // Looks up key BindPersonCommand_0 in the mmc-pmpd-formplugin resources, with the Chinese
        // literal as the default text.
        return ResManager.loadKDString("绑定人员","BindPersonCommand_0","mmc-pmpd-formplugin", new Object[0]);
    }

    public String getCommondNumber() {
        // The command is identified by this number, not by its display name.
        return "dropInSide";
    }

    public void closedCallBack(ClosedCallBackEvent event) throws KDBizException {

    }
}
