// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rows) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rows;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
