package kd.pmc.pmpd.common.helper;

import java.io.Serializable;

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
     * 计算日志id
     */
    private long callogId;

    /**
     * 从相似项目计算界面取参数：项目组织、参考对象、相似项目方案
     */
    public SimilarPrjCalcParams(AbstractFormDataModel dataModel) {
        this.projectOrgId = ObjectConverterWrapper.getLong(dataModel.getValue("projectorg"));
        DynamicObject entity = (DynamicObject) dataModel.getValue("entityobject");
        this.entityObj = entity == null ? null : ObjectConverterWrapper.getString(entity.getPkValue());
        this.similarProject = ObjectConverterWrapper.getLong(dataModel.getValue("similarproject"));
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

    public long getCallogId() {
        return callogId;
    }

    public void setCallogId(long callogId) {
        this.callogId = callogId;
    }
}
