// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private LocaleString caption = new LocaleString("");
    private String height;
    private String width;
    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setHeight(LocaleString height) {
        this.height = height.getLocaleValue();
    }

    public void setWidth(LocaleString width) {
        this.width = width.getLocaleValue();
    }
}
