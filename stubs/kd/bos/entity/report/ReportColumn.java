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

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
