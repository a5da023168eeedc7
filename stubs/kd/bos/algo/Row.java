// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.index(field)];
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(get(index));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }
}
