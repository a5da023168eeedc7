/*
 * Holds the per-thread inputs of one work-hour estimate: start time, work period in days and an
 * optional stage work-hour template. Callers fill it through the setters before estimating and
 * read it back through the getters.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工时估算上下文：一次估算（估算工时或标准工时）所需的数据，按线程保存，用完需 remove
 */
public final class EstimateContext {

    /**
     * withInitial means get never returns null. After remove, the next get on that thread builds a
     * fresh instance with every field null.
     */
    private static final ThreadLocal<EstimateContext> CONTEXT = ThreadLocal.withInitial(EstimateContext::new);

    /**
     * 资源计划的开工时间
     */
    private Date startTime;

    /**
     * 资源计划的工作周期（天）
     */
    private BigDecimal trt;

    /**
     * 阶段工时模板，可为空
     */
    private DynamicObject stageWorkHour;

    private EstimateContext() {
    }

    /**
     * 当前线程的估算上下文
     */
    public static EstimateContext get() {
        return CONTEXT.get();
    }

    /**
     * 移除当前线程的估算上下文
     */
    public static void remove() {
        CONTEXT.remove();
    }

    /**
     * 工时计算的舍入方式
     */
    public static RoundingMode getRoundingMode() {
        // Always returns HALF_UP, so 2.345 rounded to two places gives 2.35.
        return RoundingMode.HALF_UP;
    }

    /**
     * 开始估算工时：估算与标准工时共用开工时间、工作周期和阶段模板，估算哪个页签由
     * WorkHourEstimateHelper.estimateWorkHour 的参数决定，上下文无需切换
     */
    public void initEstimateContext() {
    }

    /**
     * 开始估算标准工时，同 initEstimateContext
     */
    public void initStandardContext() {
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public BigDecimal getTrt() {
        return trt;
    }

    public void setTrt(BigDecimal trt) {
        this.trt = trt;
    }

    public DynamicObject getStageWorkHour() {
        return stageWorkHour;
    }

    public void setStageWorkHour(DynamicObject stageWorkHour) {
        this.stageWorkHour = stageWorkHour;
    }
}
