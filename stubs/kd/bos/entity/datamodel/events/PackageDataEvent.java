// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** One cell a list shows: the source is its column, with the row and the value shown (formatValue). */
public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

}
