// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry; its key is the entry's name. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        listen("row", listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyper", listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    public String getEntryKey() {
        return key;
    }

    /** A click on a row: it becomes the current row, then entryRowClick reaches the row listeners. */
    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : this.<RowClickEventListener>listeners("row")) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : this.<HyperLinkClickListener>listeners("hyper")) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
