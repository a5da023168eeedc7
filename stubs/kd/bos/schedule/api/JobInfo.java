// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

/** A job to dispatch: the task class to run, its parameters and the user it runs as. */
public class JobInfo {
    private String id;
    private String appId;
    private String name;
    private JobType jobType = JobType.REALTIME;
    private long runByUserId;
    private Lang runByLang;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
