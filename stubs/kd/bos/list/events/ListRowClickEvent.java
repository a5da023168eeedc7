// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A row of a bill list was clicked (or selected); the source is the bill list. */
public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
