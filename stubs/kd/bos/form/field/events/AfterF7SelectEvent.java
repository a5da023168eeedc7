// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selected) {
        super(source);
        this.listSelectedRowCollection = selected;
    }

    public kd.bos.entity.datamodel.ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }

}
