// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: selecting a page tells the tab select listeners. */
public class Tab extends Container {
    public void addTabSelectListener(TabSelectListener listener) {
        listen("tab", listener);
    }

    public void activeTab(String tabKey) {
        for (TabSelectListener l : this.<TabSelectListener>listeners("tab")) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
