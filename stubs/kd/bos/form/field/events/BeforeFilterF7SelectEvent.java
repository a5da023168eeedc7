// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The lookup of a filter column of a list's filter container: which entity it offers (refEntityId),
 * which property of it the filter takes (refPropKey) and the filters that select its records.
 */
public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private String refEntityId;
    private String refPropKey = "id";
    private List<QFilter> qfilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public void setRefPropKey(String refPropKey) {
        this.refPropKey = refPropKey;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = new ArrayList<>(qfilters);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = new ArrayList<>(customQFilters);
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
