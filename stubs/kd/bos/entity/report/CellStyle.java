// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

/** The colours of one cell of a grid: field key and row. */
public class CellStyle {
    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return fieldKey + "#" + row + (foreColor == null ? "" : " fore " + foreColor) + (backColor == null ? "" : " back " + backColor);
    }
}
