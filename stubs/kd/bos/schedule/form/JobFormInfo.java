// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** A job run from a form: the job, the click class told of its end, and the callback of the caller. */
public class JobFormInfo {
    private final JobInfo jobInfo;
    private CloseCallBack closeCallBack;
    private String clickClassName;
    private boolean canBackground;
    private boolean canStop;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }
}
