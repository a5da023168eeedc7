// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.operate;

public class CoreMutexHelper {
    /** Whether operations take intent locks: the system property mutex.intentlocks switches them on. */
    public static boolean isOpenIntentLocks() {
        return Boolean.getBoolean("mutex.intentlocks");
    }
}
