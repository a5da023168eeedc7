// Stand-in for another app's utility: written from the calls the project makes; not its code.
package kd.bd.assistant.plugin.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/** Date arithmetic on calendars. */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** The number of days from the start's date to the end's date (negative when the end comes first). */
    public static int daysBetween(Calendar start, Calendar end) {
        return (int) ChronoUnit.DAYS.between(date(start), date(end));
    }

    private static LocalDate date(Calendar calendar) {
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
