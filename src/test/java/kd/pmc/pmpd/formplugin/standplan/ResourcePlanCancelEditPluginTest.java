/*
 * Tests the cancel flow on a saved plan. The first cancel fails and opens a reason dialog.
 * Confirming the dialog reruns the cancel with the reason, which is stored on the plan. A later
 * cancel check then rejects the plan.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.Control;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanCancelEditPluginTest {

    @Test
    void cancelAsksForAReasonAndRunsAgainWithIt() {
        Object pk = StandPlanRecords.bill("pmpd_resourceplan", "RP-CANCEL-1");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_resourceplan");
        p.setPkId(pk);
        FormView plan = Host.open(p, null);

        // The first run is expected to fail, because it stops to open the reason dialog rather
        // than cancelling.
        assertTrue(!plan.invokeOperation("cancel").isSuccess());
        FormView dialog = Host.current();
        assertEquals("pmpd_resourceplan_cancel", dialog.getFormShowParameter().getFormId());
        dialog.getModel().setValue("cancelreason", "Aircraft grounded");
        dialog.<Control>getControl("btnok").click();

        assertTrue(dialog.isClosed());
        assertEquals("Aircraft grounded", ((Map<?, ?>) dialog.getReturnData()).get("cancelReason"));
        // Exactly one dialog-open entry proves that the rerun after OK did not open the dialog
        // again.
        assertEquals(1, plan.getShown().stream().filter(s -> s.equals("opened: pmpd_resourceplan_cancel")).count(), plan.getShown().toString());
        DynamicObject cancelled = BusinessDataServiceHelper.loadSingle(pk, "pmpd_resourceplan");
        // The stored status code and reason show that the second run, carrying the reason, did
        // cancel the plan.
        assertEquals("3", cancelled.getString("executestatus"));
        assertEquals("Aircraft grounded", cancelled.getString("cancelreason"));

        // The status the plan now has makes the validation fail with its per-bill message.
        assertTrue(!plan.invokeOperation("cancelvalidation").isSuccess());
        assertTrue(plan.getShown().stream().anyMatch(s -> s.contains("RP-CANCEL-1：只有未进场的检修主资源计划可以取消。")), plan.getShown().toString());
    }
}
