// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/** The click class of a job form: created by name when a task sent to the background has ended, and told of its end. */
public abstract class AbstractJobClick {
    private IFormView mainView;

    /** The form that dispatched the job. */
    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /** The task has ended; customData is the last custom data it fed, or null. */
    public abstract void click(TaskInfo task, Map<String, Object> customData);
}
