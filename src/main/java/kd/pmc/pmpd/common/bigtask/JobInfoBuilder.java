/*
 * Fluent builder for a real-time JobInfo. Callers set the app id, name, task class and params, and
 * build fills in the rest. Each build call gets a fresh random id and takes the user and language
 * current at that moment.
 */
package kd.pmc.pmpd.common.bigtask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;

/**
 * 实时后台作业构建器，作业以当前用户、当前语言执行
 */
public final class JobInfoBuilder {

    private String appId;

    private String name;

    private String taskClassName;

    private Map<String, Object> params;

    private JobInfoBuilder() {
    }

    public static JobInfoBuilder builder() {
        return new JobInfoBuilder();
    }

    public JobInfoBuilder appId(String appId) {
        this.appId = appId;
        return this;
    }

    public JobInfoBuilder name(String name) {
        this.name = name;
        return this;
    }

    public JobInfoBuilder taskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public JobInfoBuilder params(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public JobInfo build() {
        JobInfo jobInfo = new JobInfo();
        // A new random UUID is drawn per build, so two builds from the same builder give jobs with
        // different ids.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setAppId(appId);
        jobInfo.setName(name);
        jobInfo.setJobType(JobType.REALTIME);
        // The user and language are read when build runs, not when the setters are called.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname(taskClassName);
        // A null params map is replaced by an empty HashMap, so this builder never hands the job
        // null params.
        jobInfo.setParams(params == null ? new HashMap<>(2) : params);
        return jobInfo;
    }
}
