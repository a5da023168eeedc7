// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of the entity; the flag is whether it takes more than one row. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        return p;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(billFormId, isMultiSelect);
    }
}
