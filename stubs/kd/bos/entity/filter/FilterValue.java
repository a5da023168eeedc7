// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.filter;

/** One value of a filter row. */
public class FilterValue {
    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
