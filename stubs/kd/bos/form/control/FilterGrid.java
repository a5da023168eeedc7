// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

/** A grid where the user builds a filter condition on the fields of an entity. */
public class FilterGrid extends Control {
    private String entityNumber;
    private final FilterGridState state = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** What the grid holds: the condition the user built. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
