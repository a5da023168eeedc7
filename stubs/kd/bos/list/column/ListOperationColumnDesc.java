// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.column;

import java.util.List;

import kd.bos.entity.list.column.ColumnDesc;

/** The operation column of a list: one link per operation key on every row. */
public class ListOperationColumnDesc extends ColumnDesc {
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        super(key);
        this.operationKeys = operationKeys;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
