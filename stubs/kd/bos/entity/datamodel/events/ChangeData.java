// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final int rowIndex;
    private final int parentRowIndex;
    private final Object oldValue;
    private final Object newValue;
    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this(rowIndex, -1, dataEntity, oldValue, newValue);
    }

    public ChangeData(int rowIndex, int parentRowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
