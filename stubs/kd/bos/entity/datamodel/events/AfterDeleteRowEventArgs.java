// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rows) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rows;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return java.util.Arrays.stream(rowDataEntities).mapToInt(RowDataEntity::getRowIndex).toArray();
    }
}
