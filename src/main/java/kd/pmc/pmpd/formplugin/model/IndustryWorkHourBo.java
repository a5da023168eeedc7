package kd.pmc.pmpd.formplugin.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds work-hour data of type T for each project id, grouped under one l1 value.
 */
public class IndustryWorkHourBo<T> {

    private final long l1;
    /***
     * key 项目id , value工时数据
     */
    private final Map<Long, T> projectWorkHourBoMap = new HashMap<>(16);

    public IndustryWorkHourBo(long l1) {
        this.l1 = l1;
    }

    public long getL1() {
        return l1;
    }

    /**
     * Returns the map itself, so callers add project entries straight into it.
     */
    public Map<Long, T> getProjectWorkHourBoMap() {
        return this.projectWorkHourBoMap;
    }
}
