// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }

    public String[] getBillNoArray() {
        return stream().map(ListSelectedRow::getBillNo).toArray(String[]::new);
    }
}
