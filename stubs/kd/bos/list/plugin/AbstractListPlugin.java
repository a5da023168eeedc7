// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of list plugins: setFilter adds to the filters the list's rows are read with. */
public class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }
}
