/*
 * Bundles the inputs of one template-change task: the user, the creating organisation, which kind
 * of template changed, the changed rows keyed by template id, and the ids of estimate bills that
 * reference the templates.
 */
package kd.pmc.pmpd.common.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 工时模板变更任务的输入：操作人、创建组织、模板类型、各模板的变更行、引用模板的工时估算单
 */
public class WorkHourTemplateChangeTaskDto {

    private Long userId;

    private Long creageOrgId;

    /**
     * true-估算工时模板，false-阶段工时模板
     */
    private boolean estimatedWorkHourTemplate;

    /**
     * 模板id与其变更行
     */
    private Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData = Collections.emptyMap();

    /**
     * Both collections start as the immutable empty instances, so the getters return non-null
     * unless a setter was given null. Adding to a default throws UnsupportedOperationException, so
     * set a mutable collection first.
     */
    private List<Long> estimatedBillIds = Collections.emptyList();

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getCreageOrgId() {
        return creageOrgId;
    }

    public void setCreageOrgId(Long creageOrgId) {
        this.creageOrgId = creageOrgId;
    }

    public boolean isEstimatedWorkHourTemplate() {
        return estimatedWorkHourTemplate;
    }

    public void setEstimatedWorkHourTemplate(boolean estimatedWorkHourTemplate) {
        this.estimatedWorkHourTemplate = estimatedWorkHourTemplate;
    }

    public Map<Long, List<IndustryWorkHourModifiedData>> getTemplateId2ModifiedData() {
        return templateId2ModifiedData;
    }

    public void setTemplateId2ModifiedData(Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData) {
        this.templateId2ModifiedData = templateId2ModifiedData;
    }

    public List<Long> getEstimatedBillIds() {
        return estimatedBillIds;
    }

    public void setEstimatedBillIds(List<Long> estimatedBillIds) {
        this.estimatedBillIds = estimatedBillIds;
    }
}
