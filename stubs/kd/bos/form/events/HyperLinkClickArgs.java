// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

/** A list's hyperlink click as its plugins hear it; cancelling it stops the list opening the bill. */
public class HyperLinkClickArgs extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
