// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.CancelableEvent;

public class BeforeDeleteRowEventArgs extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
