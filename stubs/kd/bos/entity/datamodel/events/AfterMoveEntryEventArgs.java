// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
