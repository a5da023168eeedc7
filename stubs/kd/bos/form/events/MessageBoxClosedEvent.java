// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * Carries a closed message box's callback id, result and custom value, all fixed at construction.
 */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customValue) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
