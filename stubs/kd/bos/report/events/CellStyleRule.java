// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.report.events;

/** A colour rule of a report column: cells of the field whose row meets the condition take the colours. */
public class CellStyleRule {
    private String fieldKey;
    private String foreColor;
    private String backgroundColor;
    private String condition;
    private int degree;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    @Override
    public String toString() {
        return fieldKey + " when " + (condition == null ? "always" : condition.trim()) + (foreColor == null ? "" : " fore " + foreColor)
                + (backgroundColor == null ? "" : " back " + backgroundColor);
    }
}
