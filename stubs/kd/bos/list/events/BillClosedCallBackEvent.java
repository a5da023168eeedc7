// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.events;

import java.util.EventObject;

/** A bill opened from a list was closed. */
public class BillClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}
