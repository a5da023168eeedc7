// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.formplugin.gantt;

import java.util.EventObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandConfirmCallBack;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

/**
 * The gantt of a list: it loads once the list is bound (after the plugins registered their commands, menus and
 * decorators), and passes a confirm the user agreed to, or a closing form, to the command whose number it names.
 */
public class GanttListPlugin extends AbstractListPlugin {

    /** The gantt plugin of the view; one that the form's metadata does not register is added and loads now. */
    public static GanttListPlugin of(IFormView view) {
        FormView form = (FormView) view;
        for (AbstractFormPlugin plugin : form.getPlugins()) {
            if (plugin instanceof GanttListPlugin) {
                return (GanttListPlugin) plugin;
            }
        }
        GanttListPlugin plugin = new GanttListPlugin();
        plugin.setView(view);
        form.getPlugins().add(plugin);
        GanttUtils.ganttLoad(view);
        return plugin;
    }

    @Override
    public void afterBindData(EventObject e) {
        GanttUtils.ganttLoad(getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getResult() != MessageBoxResult.Yes && e.getResult() != MessageBoxResult.OK) {
            return;
        }
        AbstractGanttCommand command = GanttCommandUtils.createCommand(e.getCallBackId(), GanttUtils.getBillFormId(getView()));
        if (command instanceof IGanttCommandConfirmCallBack) {
            ((IGanttCommandConfirmCallBack) command).confirmCallBack(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        AbstractGanttCommand command = GanttCommandUtils.createCommand(e.getActionId(), GanttUtils.getBillFormId(getView()));
        if (command instanceof IGanttCommandClosedCallBack) {
            ((IGanttCommandClosedCallBack) command).closedCallBack(e);
        }
    }
}
