/*
 * Holds one changed work-type row of a work-hour template. Each new hour value is paired with its
 * previous value, and the row also carries the stage share changes for it. The class only stores
 * what its setters receive: nothing is computed or checked, and every field is null until set.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 工时模板变更的工种行：工种、变更后和变更前的例行、非例行、总工时，以及阶段占比的变更
 */
public class IndustryWorkHourModifiedData {

    private Long industryOneId;

    private Long industryId;

    private BigDecimal routineWorkHour;

    private BigDecimal nonRoutineWorkHour;

    /**
     * Stored as given and not derived here from routineWorkHour and nonRoutineWorkHour, so a
     * caller that changes either part must set this too; the same holds for oldTotalHours.
     */
    private BigDecimal totalHours;

    private BigDecimal oldRoutineWorkHour;

    private BigDecimal oldNonRoutineWorkHour;

    private BigDecimal oldTotalHours;

    /**
     * The getter returns the very list passed to the setter, so a change made through either
     * reference is seen by both.
     */
    private List<StageTemplateModifiedData> stageTemplateModifiedDataList;

    public Long getIndustryOneId() {
        return industryOneId;
    }

    public void setIndustryOneId(Long industryOneId) {
        this.industryOneId = industryOneId;
    }

    public Long getIndustryId() {
        return industryId;
    }

    public void setIndustryId(Long industryId) {
        this.industryId = industryId;
    }

    public BigDecimal getRoutineWorkHour() {
        return routineWorkHour;
    }

    public void setRoutineWorkHour(BigDecimal routineWorkHour) {
        this.routineWorkHour = routineWorkHour;
    }

    public BigDecimal getNonRoutineWorkHour() {
        return nonRoutineWorkHour;
    }

    public void setNonRoutineWorkHour(BigDecimal nonRoutineWorkHour) {
        this.nonRoutineWorkHour = nonRoutineWorkHour;
    }

    public BigDecimal getTotalHours() {
        return totalHours;
    }

    public void setTotalHours(BigDecimal totalHours) {
        this.totalHours = totalHours;
    }

    public BigDecimal getOldRoutineWorkHour() {
        return oldRoutineWorkHour;
    }

    public void setOldRoutineWorkHour(BigDecimal oldRoutineWorkHour) {
        this.oldRoutineWorkHour = oldRoutineWorkHour;
    }

    public BigDecimal getOldNonRoutineWorkHour() {
        return oldNonRoutineWorkHour;
    }

    public void setOldNonRoutineWorkHour(BigDecimal oldNonRoutineWorkHour) {
        this.oldNonRoutineWorkHour = oldNonRoutineWorkHour;
    }

    public BigDecimal getOldTotalHours() {
        return oldTotalHours;
    }

    public void setOldTotalHours(BigDecimal oldTotalHours) {
        this.oldTotalHours = oldTotalHours;
    }

    public List<StageTemplateModifiedData> getStageTemplateModifiedDataList() {
        return stageTemplateModifiedDataList;
    }

    public void setStageTemplateModifiedDataList(List<StageTemplateModifiedData> stageTemplateModifiedDataList) {
        this.stageTemplateModifiedDataList = stageTemplateModifiedDataList;
    }
}
