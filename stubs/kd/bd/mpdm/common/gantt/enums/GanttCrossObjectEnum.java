// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.enums;

/** The kinds of object a gantt cell shows; the gantt source's cross objects name them by value. */
public enum GanttCrossObjectEnum {
    TASK("task");

    private final String value;

    GanttCrossObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
