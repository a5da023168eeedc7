/*
 * Immutable, serializable pair of calculation log id and reference bill id, used as the key for
 * finding a similar-project list.
 */
package kd.pmc.pmps.business.task.model;

import java.io.Serializable;

/**
 * 相似项目计算任务的运行信息：所属计算日志和参考单据
 */
public class TaskRunTimeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 计算日志id
     */
    private final long calcLogId;

    /**
     * 参考单据id
     */
    private final long entityId;

    public TaskRunTimeInfo(long calcLogId, Long entityId) {
        this.calcLogId = calcLogId;
        // A null bill id becomes 0 so that the getter can return a primitive.
        this.entityId = entityId == null ? 0L : entityId;
    }

    public long getCalcLogId() {
        return calcLogId;
    }

    public long getEntityId() {
        return entityId;
    }
}
