// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A hyperlink click on a cell of a bill list, with the row clicked. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
