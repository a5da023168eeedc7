/*
 * Sets the date a date-time picker opens on, and clears picker date limits. Default strings are
 * today's date in a time zone plus a fixed time: 00:00:00 for start fields, 23:59:59 for end
 * fields. They are pushed as header control metadata or, for entry columns, as a column editor
 * property through the client proxy. The boolean overload picks the zone and the start or end
 * string itself, then reuses the header path.
 */
package kd.pmc.pmpd.common.helper.control;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateTimeEdit;

/**
 * 日期时间控件工具：默认选中时间（开始取当天0点，结束取当天23:59:59）、恢复日期范围
 */
public final class DateTimeEditHelper {

    /**
     * 控件元数据中默认选中时间的属性
     */
    public static final String DEFAULT_SELECTED_DATE = "defaultSelectedDate";

    /**
     * The leading space joins the time to the yyyy-MM-dd date, giving yyyy-MM-dd HH:mm:ss.
     */
    private static final String MIN_TIME = " 00:00:00";

    private static final String MAX_TIME = " 23:59:59";

    private DateTimeEditHelper() {
    }

    /**
     * 获取日期时间字段使用的时区：日期字段按当前用户的时区显示，即本机时区
     *
     * @param view     表单视图
     * @param fieldKey 字段标识
     * @return 时区
     */
    public static TimeZone getTimeZone(IFormView view, String fieldKey) {
        // Both arguments are ignored here; the result is the JVM's default time zone.
        return TimeZone.getDefault();
    }

    /**
     * 时区当天的开始时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getMinFormatString(TimeZone timeZone) {
        return today(timeZone) + MIN_TIME;
    }

    /**
     * 时区当天的结束时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getMaxFormatString(TimeZone timeZone) {
        return today(timeZone) + MAX_TIME;
    }

    /**
     * 设置表头日期字段的默认选中时间
     *
     * @param view         表单视图
     * @param formatString 默认选中时间
     * @param fieldKeys    字段标识
     */
    public static void setDefaultSelectedDate(IFormView view, String formatString, Collection<String> fieldKeys) {
        // Each field gets a separate map holding only the default-selected-date key.
        for (String fieldKey : fieldKeys) {
            Map<String, Object> metadata = new HashMap<>(2);
            metadata.put(DEFAULT_SELECTED_DATE, formatString);
            view.updateControlMetadata(fieldKey, metadata);
        }
    }

    /**
     * 设置分录日期字段的默认选中时间
     *
     * @param view         表单视图
     * @param entryKey     分录标识
     * @param formatString 默认选中时间
     * @param fieldKeys    分录字段标识
     */
    public static void setDefaultSelectedDate(IFormView view, String entryKey, String formatString,
                                              Collection<String> fieldKeys) {
        // Values go to the grid through setColEditorProp, once per column; without a client proxy
        // nothing is sent.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        for (String fieldKey : fieldKeys) {
            if (clientViewProxy != null) {
                clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp",
                        new Object[]{fieldKey, DEFAULT_SELECTED_DATE, formatString});
            }
        }
    }

    /**
     * 按字段自身时区恢复表头日期字段的默认选中时间
     *
     * @param view     表单视图
     * @param fieldKey 字段标识
     * @param isStart  true-开始时间（当天0点），false-结束时间（当天23:59:59）
     */
    public static void setDefaultSelectedDate(IFormView view, String fieldKey, boolean isStart) {
        TimeZone timeZone = getTimeZone(view, fieldKey);
        String formatString = isStart ? getMinFormatString(timeZone) : getMaxFormatString(timeZone);
        setDefaultSelectedDate(view, formatString, Collections.singletonList(fieldKey));
    }

    /**
     * 清除日期字段的最小日期限制
     */
    public static void recoveryMinDate(IFormView view, String fieldKey) {
        // A missing control is skipped; setting null clears the earliest selectable date.
        DateTimeEdit dateTimeEdit = view.getControl(fieldKey);
        if (dateTimeEdit != null) {
            dateTimeEdit.setMinDate(null);
        }
    }

    /**
     * 清除日期字段的最大日期限制
     */
    public static void recoveryMaxDate(IFormView view, String fieldKey) {
        DateTimeEdit dateTimeEdit = view.getControl(fieldKey);
        if (dateTimeEdit != null) {
            dateTimeEdit.setMaxDate(null);
        }
    }

    /**
     * A new SimpleDateFormat is built on each call because the class keeps mutable state and must
     * not be shared; a null zone falls back to the JVM default.
     */
    private static String today(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
        return format.format(new Date());
    }
}
