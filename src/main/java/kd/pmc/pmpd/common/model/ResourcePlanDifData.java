package kd.pmc.pmpd.common.model;

/**
 * 资源计划发布前后的一处差异：差异字段标识与差异描述
 */
public class ResourcePlanDifData {

    /**
     * 差异字段标识
     */
    public String field;

    /**
     * 差异描述
     */
    public String difStr;
}
