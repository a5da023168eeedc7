/*
 * Maps a duration unit code to the milliseconds in one unit, kept as BigDecimal so a span can be
 * divided exactly: 7,200,000 ms divided by HOUR's 3,600,000 gives 2.
 */
package kd.pmc.pmpd.common.enums;

import java.math.BigDecimal;

/**
 * 施工单位（时长单位），值为一个单位的毫秒数
 */
public enum ConstructionUnitEnum {

    MINUTE("minute", 60_000L),

    HOUR("hour", 3_600_000L),

    DAY("day", 86_400_000L);

    /**
     * 计量单位编码
     */
    private final String number;

    private final BigDecimal value;

    ConstructionUnitEnum(String number, long millis) {
        this.number = number;
        this.value = BigDecimal.valueOf(millis);
    }

    public String getNumber() {
        return number;
    }

    /**
     * 一个单位的毫秒数
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * 按计量单位编码取枚举，未知编码按天计算
     */
    public static ConstructionUnitEnum forValue(String number) {
        // Matching ignores case, so "Hour" finds HOUR; a null or unknown code such as "week"
        // matches nothing and falls through to DAY.
        for (ConstructionUnitEnum unit : values()) {
            if (unit.number.equalsIgnoreCase(number)) {
                return unit;
            }
        }
        return DAY;
    }
}
