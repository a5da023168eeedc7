// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A task class that a job runs: JobClient creates it by name, sets its task id and calls execute. */
public abstract class AbstractTask {
    protected String taskId;
    Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Reports how far the run is (0 to 100) with a line of text; data, when a map, is fed as custom data. */
    @SuppressWarnings("unchecked")
    public void feedbackProgress(int progress, String desc, Object data) {
        JobClient.progress(taskId, progress, desc);
        if (data instanceof Map) {
            feedbackCustomdata((Map<String, Object>) data);
        }
    }

    /** The result data of the run; the last one fed goes to the job form's click and close callback. */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
        JobClient.customData(taskId, data);
    }
}
