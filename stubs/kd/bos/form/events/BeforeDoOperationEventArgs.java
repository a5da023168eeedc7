// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(AbstractOperate source, ListSelectedRowCollection selected) {
        super(source);
        this.listSelectedData = selected;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
