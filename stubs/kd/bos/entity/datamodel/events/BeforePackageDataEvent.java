// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Before a list shows its rows: the rows (flat, one per entry row) may still be changed. */
public class BeforePackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
