// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A column (or column group) of a report list. */
public abstract class AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
