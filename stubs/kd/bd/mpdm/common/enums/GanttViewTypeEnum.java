// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.enums;

/** The "gantttype" of a data model of the gantt source: "task" when its rows are the tasks' bills, else its rows are resources. */
public enum GanttViewTypeEnum {
    TASK("task");

    private final String value;

    GanttViewTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
