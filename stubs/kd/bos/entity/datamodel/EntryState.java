// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel;

/** The state of an entry grid: its focused row. */
public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
