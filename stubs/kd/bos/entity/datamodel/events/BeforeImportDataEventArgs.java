// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Sent to the form plug-ins for each bill read from the file before it is imported; cancel drops it. */
public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Messages for the entry row at index (0 for the bill itself) and its sub-entry row. */
    public void setCancelMessages(int index, int subIndex, List<String> messages) {
        for (String m : messages) {
            cancelMessages.add(index == 0 && subIndex == 0 ? m : "[" + index + "," + subIndex + "] " + m);
        }
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
