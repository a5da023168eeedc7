// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.events;

import java.util.EventObject;

/** Every row of a bill list was selected; the source is the bill list. */
public class ListRowSelectAllEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
