// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final String key;

    public BeforeFieldPostBackEvent(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
