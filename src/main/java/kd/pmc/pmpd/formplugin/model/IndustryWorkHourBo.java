package kd.pmc.pmpd.formplugin.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds work-hour data of type T for each project id, grouped under one first-level industry id.
 */
public class IndustryWorkHourBo<T> {

    private final long industryOneId;
    /***
     * key 项目id , value工时数据
     */
    private final Map<Long, T> projectWorkHourBoMap = new HashMap<>(16);

    public IndustryWorkHourBo(long industryOneId) {
        this.industryOneId = industryOneId;
    }

    public long getIndustryOneId() {
        return industryOneId;
    }

    /**
     * Returns the map itself, so callers add project entries straight into it.
     */
    public Map<Long, T> getProjectWorkHourBoMap() {
        return this.projectWorkHourBoMap;
    }
}
