// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * What a command runs with: the gantt's view, the gantt plugin of that view (confirm and close callbacks go
 * through it back to the command), and the event's argument (the gantt control and the clicked task as JSON).
 */
public class GanttCommandContext {
    private final IFormView view;
    private final AbstractFormPlugin plugin;
    private final FilterArg filterArg;
    private final AbstractGanttCommand command;

    public GanttCommandContext(IFormView view, AbstractFormPlugin plugin, FilterArg filterArg, AbstractGanttCommand command) {
        this.view = view;
        this.plugin = plugin;
        this.filterArg = filterArg;
        this.command = command;
    }

    public IFormView getView() {
        return view;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public FilterArg getFilterArg() {
        return filterArg;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public AbstractGanttCommand getCommand() {
        return command;
    }

    /** The gantt control the event came from and the data of the clicked task. */
    public static class FilterArg {
        private final String ctlKey;
        private final String filterDataJson;

        public FilterArg(String ctlKey, String filterDataJson) {
            this.ctlKey = ctlKey;
            this.filterDataJson = filterDataJson;
        }

        public String getCtlKey() {
            return ctlKey;
        }

        public String getFilterDataJson() {
            return filterDataJson;
        }
    }
}
