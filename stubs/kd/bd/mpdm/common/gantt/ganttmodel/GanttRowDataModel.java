// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;

/** A row of the gantt's left tree: a record of the data model's entity, with the row menus. */
public class GanttRowDataModel {
    private String id;
    private String number;
    private String name;
    private List<GanttEnumModel> menus = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GanttEnumModel> getMenus() {
        return menus;
    }

    public void setMenus(List<GanttEnumModel> menus) {
        this.menus = menus;
    }

    @Override
    public String toString() {
        return id + " " + name;
    }
}
