/*
 * Mixes a bill audit code (AUDIT) with a member's in-team and left codes (ADD, LEAVE); each
 * constant's stored code comes from getValue.
 */
package kd.pmc.pmpd.common.enums;

/**
 * 项目团队状态：单据审核状态、团队成员状态
 */
public enum ProjectTeamEnum {

    /**
     * 单据已审核
     */
    AUDIT("C"),

    /**
     * 成员在团队中
     */
    ADD("A"),

    /**
     * 成员已离开团队
     */
    LEAVE("B");

    private final String value;

    ProjectTeamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
