// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.filter;

import java.util.EventObject;
import java.util.List;

/** The columns of a filter container being set up. */
public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
