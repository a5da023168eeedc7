// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelableEvent;

public class BeforeClickEvent extends CancelableEvent {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
