/*
 * Converts loosely typed values from queries, form fields and parameters into Long, int,
 * BigDecimal, boolean or String. Each converter first swaps a DynamicObject for its primary key
 * through unwrap. It then maps null, or blank text for the numeric types, to the type's zero value
 * and parses other text.
 */
package kd.pmc.pmpd.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 对象转换工具：把查询结果、控件值、自定义参数等转换为需要的类型。
 * 空值转换为对应类型的零值；基础资料对象取其主键。
 */
public final class ObjectConverterWrapper {

    private ObjectConverterWrapper() {
    }

    /**
     * 转换为Long，空值或空串为0
     */
    public static Long getLong(Object value) {
        Object obj = unwrap(value);
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj ? 1L : 0L;
        }
        String str = obj.toString().trim();
        if (StringUtils.isBlank(str)) {
            return 0L;
        }
        // Text goes through BigDecimal, so decimals are accepted and truncated, e.g. "12.9" gives
        // 12; non-numeric text such as "abc" throws NumberFormatException.
        return new BigDecimal(str).longValue();
    }

    /**
     * 转换为int，空值或空串为0
     */
    public static int getInt(Object value) {
        // Values outside int range keep only their low 32 bits, e.g. 4294967297 becomes 1.
        return getLong(value).intValue();
    }

    /**
     * 转换为BigDecimal，空值或空串为0
     */
    public static BigDecimal getBigDecimal(Object value) {
        Object obj = unwrap(value);
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        // Whole-number types convert exactly; Double and Float go through their text form, so 0.1
        // stays 0.1.
        if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte) {
            return BigDecimal.valueOf(((Number) obj).longValue());
        }
        String str = obj.toString().trim();
        if (StringUtils.isBlank(str)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(str);
    }

    /**
     * 转换为boolean：true、"true"、"1"、非0数字为真，其余为假
     */
    public static boolean getBoolean(Object value) {
        Object obj = unwrap(value);
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        // Any non-zero number is true, including 0.5 and -1; text other than "true" in any case or
        // "1" is false, so "1.0" is false.
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() != 0;
        }
        String str = obj.toString().trim();
        return "true".equalsIgnoreCase(str) || "1".equals(str);
    }

    /**
     * 转换为String，空值为null
     */
    public static String getString(Object value) {
        Object obj = unwrap(value);
        return obj == null ? null : obj.toString();
    }

    /**
     * 基础资料对象取主键
     */
    private static Object unwrap(Object value) {
        // Only DynamicObject is unwrapped; any other value, null included, passes through.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }
}
