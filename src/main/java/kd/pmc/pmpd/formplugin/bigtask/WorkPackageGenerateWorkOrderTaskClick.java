/*
 * On success, parses the task's data text back into an OperationResult and shows it through
 * OperationHelper, using the same entity and operation key as the generate task.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.common.bigtask.AbstractBigTaskClick;

public class WorkPackageGenerateWorkOrderTaskClick extends AbstractBigTaskClick {

    @Override
    protected void showSuccessMessage(Object data) {
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(String.valueOf(data), OrmUtils.getDataEntityType(OperationResult.class));
        OperationHelper.showOperationResult(this.getMainView(), operationResult, "pmpd_exec_workpack", "generatemroorder");
    }
}
