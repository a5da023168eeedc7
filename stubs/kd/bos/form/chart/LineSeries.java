// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.chart;

import java.util.Arrays;

/** A line of a point-line chart: its values, smooth or not. */
public class LineSeries extends Series {
    public LineSeries(String name) {
        super(name);
    }

    public void setSmooth(boolean smooth) {
        props.put("smooth", smooth);
    }

    public void setData(Number[] values) {
        props.put("data", Arrays.asList(values));
    }
}
