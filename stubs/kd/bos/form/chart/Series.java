// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

/** A series of a chart: its name and display properties. */
public class Series {
    private final String name;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        return name + (props.isEmpty() ? "" : " " + props);
    }
}
