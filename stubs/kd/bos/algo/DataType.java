// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public final class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType BooleanType = new DataType("Boolean");

    private static final DataType[] ALL = {StringType, LongType, IntegerType, BigDecimalType, DateType, TimestampType, BooleanType};

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type named in a cast, e.g. "Long" in cast(x as Long). */
    static DataType forName(String name) {
        for (DataType t : ALL) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown data type: " + name);
    }

    boolean isIntegral() {
        return this == LongType || this == IntegerType;
    }

    /** Converts a value to this type's Java class (String, Long, Integer, BigDecimal, Boolean, Date). */
    Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == StringType) {
            return v instanceof String ? v : String.valueOf(v);
        }
        if (this == LongType) {
            return v instanceof Long ? v : Long.valueOf(number(v).longValue());
        }
        if (this == IntegerType) {
            return v instanceof Integer ? v : Integer.valueOf(number(v).intValue());
        }
        if (this == BigDecimalType) {
            return number(v);
        }
        if (this == BooleanType) {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (v instanceof Date) {
            return v;
        }
        throw new IllegalArgumentException("cannot convert " + v + " (" + v.getClass().getName() + ") to " + name);
    }

    private static BigDecimal number(Object v) {
        return v instanceof Number ? Expr.toDecimal((Number) v) : new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return name;
    }
}
