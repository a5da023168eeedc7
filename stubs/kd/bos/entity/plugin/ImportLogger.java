// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** What an import reports, line by line: the row number of the file, the message, and whether the row failed. */
public class ImportLogger {
    private final List<Object[]> entries = new ArrayList<>();

    /** Records a message for a row; fail() right after marks it as a failure. */
    public ImportLogger log(Integer rowNum, String message) {
        entries.add(new Object[] {rowNum, message, Boolean.FALSE});
        return this;
    }

    public ImportLogger fail() {
        if (!entries.isEmpty()) {
            entries.get(entries.size() - 1)[2] = Boolean.TRUE;
        }
        return this;
    }

    public int getFailCount() {
        int n = 0;
        for (Object[] e : entries) {
            n += Boolean.TRUE.equals(e[2]) ? 1 : 0;
        }
        return n;
    }

    /** Each entry as "row N: ok|failed: message", in the order logged. */
    public List<String> getLines() {
        List<String> lines = new ArrayList<>();
        for (Object[] e : entries) {
            lines.add("row " + e[0] + ": " + (Boolean.TRUE.equals(e[2]) ? "failed" : "ok") + ": " + e[1]);
        }
        return lines;
    }
}
