// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A report list column: its field, type, width, scale, style and whether it is hidden. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private LocaleString width;
    private int scale;
    private boolean hide;
    private ColumnStyle style;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
