// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A common filter column: the values it offers (combo items) and how it is entered. */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String type;
    private boolean multi = true;
    private boolean mustInput;
    private boolean multiLine;
    private boolean entityField = true;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(Boolean multi) {
        this.multi = Boolean.TRUE.equals(multi);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }
}
