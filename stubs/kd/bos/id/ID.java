// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** One id counter for the process; ids start above the int range, as the platform's long ids do. */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(10000000000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
