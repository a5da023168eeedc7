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
    private FormShowParameter formShowParameter;
    private Object originalValue;
    private String sourceMethod = "click";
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

    /** The lookup to open instead of the default one. */
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** The field's value when the lookup opened. */
    public Object getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Object originalValue) {
        this.originalValue = originalValue;
    }

    /** How the lookup was opened: "click" on the field's button. */
    public String getSourceMethod() {
        return sourceMethod;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.form.control.Control control = (kd.bos.form.control.Control) getSource();
        return control.getModel().getProperty(control.getKey());
    }
}
