/*
 * Tests how the fix-model field drives the model field on a resource plan. A second-level model
 * carries its parent into the model field. A model without a parent leaves the last value in
 * place. Clearing the field clears the model.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class ResourcePlanBillPluginTest {

    @Test
    void fixModelSetsItsModelTypeAndClearingItClearsTheModel() {
        Object type = StandPlanRecords.base("mpdm_maintenequipmodel", "RPB-L1", "level", "modelone");
        Object fixModel = StandPlanRecords.base("mpdm_maintenequipmodel", "RPB-L2", "level", "modeltwo", "parent", type);
        // A second-level record with no parent, used to show that the model field keeps its
        // earlier value.
        Object orphan = StandPlanRecords.base("mpdm_maintenequipmodel", "RPB-ORPHAN", "level", "modeltwo");
        FormView view = ResourcePlanEditPluginTest.newPlan();

        view.getModel().setValue("fixmodel", fixModel);
        assertEquals(type, ((DynamicObject) view.getModel().getValue("model")).getPkValue());

        view.getModel().setValue("fixmodel", orphan);
        // The model still holds the type set by the previous choice.
        assertEquals(type, ((DynamicObject) view.getModel().getValue("model")).getPkValue());

        view.getModel().setValue("fixmodel", null);
        assertNull(view.getModel().getValue("model"));
    }
}
