// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CancelableEvent;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends CancelableEvent {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getProperty() {
        return ((kd.bos.form.control.Control) getSource()).getKey();
    }
}
