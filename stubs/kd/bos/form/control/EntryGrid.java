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

    /** The controls of the grid's columns: an edit for each field of the entry's rows. */
    public java.util.List<Control> getControls() {
        java.util.List<Control> list = new java.util.ArrayList<>();
        // the columns come from the entry's metadata, so they are known before the form has data
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) getModel().getProperty(key);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : entry.getItemType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                list.add(view.getControl(p.getName()));
            }
        }
        return list;
    }

    public java.util.List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        java.util.List<kd.bos.form.field.FieldEdit> list = new java.util.ArrayList<>();
        for (Control c : getControls()) {
            if (c instanceof kd.bos.form.field.FieldEdit) {
                list.add((kd.bos.form.field.FieldEdit) c);
            }
        }
        return list;
    }

    public kd.bos.entity.datamodel.EntryState getEntryState() {
        return new kd.bos.entity.datamodel.EntryState(getModel().getEntryCurrentRowIndex(key));
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        view.updateControlMetadata(key, java.util.Collections.singletonMap(fieldKey + "." + property, value));
    }

    /** Colours rows; a null colour clears theirs. */
    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            view.updateControlMetadata(key, java.util.Collections.singletonMap("row" + row + ".backcolor", color));
        }
    }

    /** A click on a row: it becomes the current row, then entryRowClick reaches the row listeners. */
    public void entryRowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : this.<RowClickEventListener>listeners("row")) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** A click on a hyperlink cell: its row is selected and becomes the current row, then the hyperlink listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(row);
        for (HyperLinkClickListener l : this.<HyperLinkClickListener>listeners("hyper")) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
