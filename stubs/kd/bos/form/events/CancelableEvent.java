// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** An event that a handler may cancel. */
public class CancelableEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public CancelableEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
