// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A point-line chart: refresh() puts its axes and series on the view as the control's metadata. */
public class PointLineChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<Series> series = new ArrayList<>();

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public void refresh() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("xAxis", xAxes.toString());
        meta.put("yAxis", yAxes.toString());
        meta.put("series", series.toString());
        view.updateControlMetadata(key, meta);
    }
}
