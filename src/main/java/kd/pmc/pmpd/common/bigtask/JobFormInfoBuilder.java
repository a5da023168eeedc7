/*
 * Fluent builder that collects the settings of a job progress form and copies them into a
 * JobFormInfo in build. Each setter returns the same builder, so calls chain in any order. A
 * setting that is never set passes through as null or false.
 */
package kd.pmc.pmpd.common.bigtask;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 后台作业界面信息构建器
 */
public final class JobFormInfoBuilder {

    private JobInfo jobInfo;

    private CloseCallBack closeCallBack;

    private String clickClassName;

    /**
     * Both flags default to false when their setters are not called.
     */
    private boolean canBackground;

    private boolean canStop;

    private JobFormInfoBuilder() {
    }

    public static JobFormInfoBuilder builder() {
        return new JobFormInfoBuilder();
    }

    public JobFormInfoBuilder jobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
        return this;
    }

    public JobFormInfoBuilder closeCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
        return this;
    }

    public JobFormInfoBuilder clickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
        return this;
    }

    public JobFormInfoBuilder canBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public JobFormInfoBuilder canStop(boolean canStop) {
        this.canStop = canStop;
        return this;
    }

    public JobFormInfo build() {
        // jobInfo should be set before build, since it goes straight into the JobFormInfo
        // constructor. The builder keeps its fields, so build can be called again for another form
        // with the same settings.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName(clickClassName);
        jobFormInfo.setCanBackground(canBackground);
        jobFormInfo.setCanStop(canStop);
        return jobFormInfo;
    }
}
