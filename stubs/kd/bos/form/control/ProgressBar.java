// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, each poll asks the progress listeners for the progress; at 100 it stops. */
public class ProgressBar extends Control {
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listen("progress", listener);
    }

    public void start() {
        started = true;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        started = started && percent < 100;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of a started bar; returns the progress the listeners reported. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        if (started) {
            for (ProgresssListener l : this.<ProgresssListener>listeners("progress")) {
                l.onProgress(e);
            }
            setPercent(e.getProgress());
        }
        return percent;
    }
}
