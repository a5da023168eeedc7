// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
