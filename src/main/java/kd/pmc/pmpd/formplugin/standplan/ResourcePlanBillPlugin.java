/*
 * Keeps the model field of a resource plan bill in step with its fixmodel field by looking the
 * model up through a remote business service.
 */
package kd.pmc.pmpd.formplugin.standplan;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ResourcePlanBillPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("fixmodel".equals(name)) {
            fixModelChagned(e.getChangeSet()[0]);
        }
    }

    /**
     * 表型发生改变，改变对应的模组
     */
    private void fixModelChagned(ChangeData changeData) {
        DynamicObject model = (DynamicObject) changeData.getNewValue();
        if (model == null) {
            //清空模组
            getModel().setValue("model", null);
            return;
        }
        // Calls the bd/mpdm IMrTypeConfigModelService with the fixmodel primary key. A null or 0
        // result leaves the current model untouched, unlike a cleared fixmodel, which empties it.
        Long id = (Long) DispatchServiceHelper.invokeBizService("bd",
                "mpdm",
                "IMrTypeConfigModelService",
                "getMrTypeModelId",
                new Object[]{model.getPkValue()});
        if (id == null || id == 0) {
            return;
        }
        getModel().setValue("model", id);
    }
}
