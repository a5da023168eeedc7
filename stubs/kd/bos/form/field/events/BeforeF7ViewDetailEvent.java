// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelableEvent;

public class BeforeF7ViewDetailEvent extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final Object pkId;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
