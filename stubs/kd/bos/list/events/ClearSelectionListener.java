// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject evt);
}
