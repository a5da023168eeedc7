/*
 * Maps each resource-plan execution status to the one-character code stored in the executestatus
 * field, read back through getValue.
 */
package kd.pmc.pmpd.common.enums;

/**
 * 资源计划执行状态（executestatus）
 */
public enum ExecuteStatusEnum {

    /**
     * 位置到达（已进场）
     */
    ENTRANCE("1"),

    /**
     * 位置离开（已离场）
     */
    DEPARTURE("2"),

    /**
     * 已取消
     */
    CANCEL("3");

    private final String value;

    ExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
