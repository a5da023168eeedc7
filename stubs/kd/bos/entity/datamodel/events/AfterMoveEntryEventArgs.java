// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterMoveEntryEventArgs(Object source) {
        super(source);
    }
}
