// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

/** The selected row indexes of a list before and after a selection change. */
public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    public SelectRowsEvent(Object source, List<Integer> oldRows, List<Integer> newRows) {
        super(source);
        this.oldRows = oldRows;
        this.newRows = newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
