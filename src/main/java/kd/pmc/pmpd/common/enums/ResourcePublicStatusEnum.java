/*
 * Maps the resource plan's publish state to its stored code: "0" for the unpublished pre-arranged
 * plan, "1" once published for execution.
 */
package kd.pmc.pmpd.common.enums;

/**
 * 资源计划发布状态（pulishstatus）
 */
public enum ResourcePublicStatusEnum {

    /**
     * 未发布：预排
     */
    PRE("0"),

    /**
     * 已发布：执行
     */
    EXECUTE("1");

    private final String value;

    ResourcePublicStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
