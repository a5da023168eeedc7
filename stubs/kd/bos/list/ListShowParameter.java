// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list of a bill or base data entity (billFormId), or its lookup when lookUp is set. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showFrequent;
    private int f7Style;
    private Object[] selectedRows;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /** The pks of the rows the list opens with selected. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
