/*
 * Builds a line chart in steps: fetch the control with its old data cleared, add a category X axis
 * and a value Y axis, add line series, and optionally show Y-axis labels and point labels as
 * percentages. Series values line up with the X categories by array index.
 */
package kd.pmc.pmpd.common.helper.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;

/**
 * 折线图工具：类目X轴、数值Y轴、折线系列、百分比样式
 */
public final class PointLineChartHelper {

    private PointLineChartHelper() {
    }

    /**
     * 获取折线图控件并清空原有数据
     */
    public static PointLineChart getPointLineChart(IFormView view, String key) {
        PointLineChart chart = view.getControl(key);
        chart.clearData();
        return chart;
    }

    /**
     * 创建类目X轴
     */
    public static Axis createXAxis(PointLineChart chart, String name, String[] categorys) {
        Axis xAxis = chart.createXAxis(name, AxisType.category);
        xAxis.setCategorys(Arrays.asList(categorys));
        return xAxis;
    }

    /**
     * 创建数值Y轴
     */
    public static Axis createYAxis(PointLineChart chart, String name) {
        return chart.createYAxis(name, AxisType.value);
    }

    /**
     * 创建折线系列
     */
    public static Series createLineSeries(PointLineChart chart, String name, boolean smooth, Number[] values) {
        LineSeries series = chart.createLineSeries(name);
        series.setSmooth(smooth);
        series.setData(values);
        return series;
    }

    /**
     * Y轴刻度和系列标签以百分比显示，如 25%
     */
    public static void setPercentageStyle(PointLineChart chart, Axis yAxis, Series series) {
        // The formatter only appends a percent sign, so values must already be percentages: 25
        // shows as 25%, while 0.25 shows as 0.25%.
        Map<String, Object> axisLabel = new HashMap<>(2);
        axisLabel.put("formatter", "{value}%");
        yAxis.setPropValue("axisLabel", axisLabel);
        // In the series label template, {c} stands for each point's data value.
        Map<String, Object> label = new HashMap<>(4);
        label.put("show", true);
        label.put("formatter", "{c}%");
        series.setPropValue("label", label);
    }
}
