// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

/** A column a list shows: the key of the field it shows (dotted for entry fields). */
public class ColumnDesc implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;

    public ColumnDesc(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
