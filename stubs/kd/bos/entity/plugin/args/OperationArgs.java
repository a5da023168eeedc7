// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** What an operation plug-in hears: the operation's key and the records it acts on. */
public class OperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
