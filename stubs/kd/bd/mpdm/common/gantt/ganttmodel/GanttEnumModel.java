// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

/** A menu entry: its caption, the number of the command it sends and its place in the menu. */
public class GanttEnumModel {
    private String name;
    private String cbNumber;
    private int index;

    public GanttEnumModel() {
    }

    public GanttEnumModel(String name, String cbNumber, int index) {
        this.name = name;
        this.cbNumber = cbNumber;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCbNumber() {
        return cbNumber;
    }

    public void setCbNumber(String cbNumber) {
        this.cbNumber = cbNumber;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return cbNumber;
    }
}
