/*
 * Captures the similar-project calculation settings from the calculation form as a serializable
 * object that travels with a task. Each value is read once in the constructor; only the
 * calculation log id can change afterwards. Empty numeric fields become 0 through
 * ObjectConverterWrapper.
 */
package kd.pmc.pmpd.common.helper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * 相似项目计算参数，随计算任务传递
 */
public class SimilarPrjCalcParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 项目组织id
     */
    private final long projectOrgId;

    /**
     * 参考对象（业务对象标识）
     */
    private final String entityObj;

    /**
     * 相似项目方案id
     */
    private final long similarProject;

    /**
     * 分数线
     */
    private final int scoreLine;

    /**
     * 项目数，0为不限
     */
    private final int projects;

    /**
     * 使用的主要要素（方案主要要素分录id）
     */
    private final HashSet<Long> usedElements = new HashSet<>(8);

    /**
     * 计算日志id
     */
    private long callogId;

    /**
     * 从相似项目计算界面取参数：项目组织、参考对象、相似项目方案，以及界面上的分数线、项目数和使用的主要要素
     */
    public SimilarPrjCalcParams(AbstractFormDataModel dataModel) {
        this.projectOrgId = ObjectConverterWrapper.getLong(dataModel.getValue("projectorg"));
        DynamicObject entity = (DynamicObject) dataModel.getValue("entityobject");
        // Only the reference object's primary key is kept, as text; an empty selection gives null.
        this.entityObj = entity == null ? null : ObjectConverterWrapper.getString(entity.getPkValue());
        this.similarProject = ObjectConverterWrapper.getLong(dataModel.getValue("similarproject"));
        this.scoreLine = ObjectConverterWrapper.getInt(dataModel.getValue("scoreline"));
        this.projects = ObjectConverterWrapper.getInt(dataModel.getValue("projects"));
        // Only rows ticked as usable are collected, by row id; the set drops duplicates and does
        // not keep row order.
        for (DynamicObject element : dataModel.getEntryEntity("mainelement")) {
            if (element.getBoolean("isuseable")) {
                this.usedElements.add(ObjectConverterWrapper.getLong(element.getPkValue()));
            }
        }
    }

    public long getProjectOrgId() {
        return projectOrgId;
    }

    public String getEntityObj() {
        return entityObj;
    }

    public long getSimilarProject() {
        return similarProject;
    }

    public int getScoreLine() {
        return scoreLine;
    }

    public int getProjects() {
        return projects;
    }

    /**
     * Returns the internal set itself, so a caller that changes it changes these parameters.
     */
    public Set<Long> getUsedElements() {
        return usedElements;
    }

    public long getCallogId() {
        return callogId;
    }

    public void setCallogId(long callogId) {
        this.callogId = callogId;
    }
}
