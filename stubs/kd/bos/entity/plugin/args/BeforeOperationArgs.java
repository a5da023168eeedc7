// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Before the work: a plug-in may cancel the whole operation with a message. */
public class BeforeOperationArgs extends OperationArgs {
    private boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
