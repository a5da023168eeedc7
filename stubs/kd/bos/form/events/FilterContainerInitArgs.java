// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerInitEvent;

/** The filter container of a list is being set up: its common filter columns may be changed. */
public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        super(filterContainerInitEvent.getSource());
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }
}
