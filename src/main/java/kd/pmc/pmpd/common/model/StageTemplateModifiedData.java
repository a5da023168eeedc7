/*
 * Holds one stage row of a stage template change, pairing the new share with the old one; the
 * values are stored and never checked.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;

/**
 * 阶段工时模板变更的阶段行：阶段、变更后和变更前的占比
 */
public class StageTemplateModifiedData {

    /**
     * A primitive int, so an unset stage reads 0, while both percentages read null until set.
     */
    private int stage;

    private BigDecimal percentage;

    private BigDecimal oldPercentage;

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public BigDecimal getOldPercentage() {
        return oldPercentage;
    }

    public void setOldPercentage(BigDecimal oldPercentage) {
        this.oldPercentage = oldPercentage;
    }
}
