// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

/** Before a list builds its columns: the plugins may change them. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
