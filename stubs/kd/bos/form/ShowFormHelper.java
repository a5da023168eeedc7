// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setLookUp(isLookUp);
        return p;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean showApproved) {
        return createShowListForm(billFormId, isLookUp);
    }
}
