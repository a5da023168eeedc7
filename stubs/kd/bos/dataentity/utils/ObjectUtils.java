// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.dataentity.utils;

/** The platform's object helpers; commons-lang3 does the same work. */
public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
