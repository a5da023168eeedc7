// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a list's filter container: the field it filters ("org.name") and its default values. */
public class FilterColumn {
    private String key;
    private String fieldName;
    private LocaleString caption;
    private List<Object> defaultValues = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        defaultValues.add(defaultValue);
    }

    /** Two columns are the same when they filter the same field. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FilterColumn && Objects.equals(fieldName, ((FilterColumn) o).fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldName);
    }
}
