// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: new when it has no pk, else the stored record with that pk. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
