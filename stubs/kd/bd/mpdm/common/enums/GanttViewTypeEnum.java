// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.enums;

/** The "gantttype" of a data model of the gantt source: rows are the tasks' bills (TASK) or resources (RESOURCE). */
public enum GanttViewTypeEnum {
    TASK("task"),
    RESOURCE("resource");

    private final String value;

    GanttViewTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
