// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.utils;

/** The platform's string helpers; commons-lang3 does the same work. A value of any kind counts by its text. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
