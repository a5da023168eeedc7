// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.plugin;

import java.util.EventObject;

/** The base of plugins of a tree list: initTreeToolbar is heard when the list opens. */
public class StandardTreeListPlugin extends AbstractListPlugin {
    public void initTreeToolbar(EventObject e) {
    }
}
