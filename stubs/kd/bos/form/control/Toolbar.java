// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        listen("item", listener);
    }

    /** An item click: beforeItemClick may cancel it; itemClick then reaches every item listener. Returns false when cancelled. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : this.<ItemClickListener>listeners("item")) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : this.<ItemClickListener>listeners("item")) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
