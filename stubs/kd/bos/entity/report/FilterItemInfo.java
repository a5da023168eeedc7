// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

/** One filter field of a report and the value it holds. */
public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
