// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An axis of a chart: its name, type, categories and display properties. */
public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setMax(int max) {
        props.put("max", max);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    @Override
    public String toString() {
        return name + "(" + type + (categorys.isEmpty() ? "" : " " + categorys) + (props.isEmpty() ? "" : " " + props) + ")";
    }
}
