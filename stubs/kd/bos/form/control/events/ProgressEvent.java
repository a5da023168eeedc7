// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
