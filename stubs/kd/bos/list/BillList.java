// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** The grid of a list form: its rows and selection are the list view's. */
public class BillList extends Control {
    private ListView list() {
        return (ListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void clearSelection() {
        list().select();
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        list().refresh();
    }

    public String getEntityId() {
        return list().getBillFormId();
    }
}
