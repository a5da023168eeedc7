// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A combo option with a caption and a value; new items start visible until hidden.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;
    private boolean itemVisible = true;
    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(Boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
