// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter condition as the condition forms keep it (JSON): its rows. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
