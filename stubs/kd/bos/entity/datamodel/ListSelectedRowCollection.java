// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    /** One map per row, in order: the row's pk to its entry row's pk. */
    public java.util.List<java.util.Map<Object, Object>> getPKEntryIdValues() {
        java.util.List<java.util.Map<Object, Object>> list = new java.util.ArrayList<>();
        for (ListSelectedRow row : this) {
            list.add(java.util.Collections.singletonMap(row.getPrimaryKeyValue(), row.getEntryPrimaryKeyValue()));
        }
        return list;
    }

}
