// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
