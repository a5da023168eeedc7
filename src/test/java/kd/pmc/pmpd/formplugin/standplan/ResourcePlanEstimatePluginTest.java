/*
 * Tests the hour-estimate actions on a resource plan. Estimate needs a saved plan that has
 * isestimate set. It pushes one estimate bill linked to the plan and reopens that bill on later
 * runs. The cancel and un-cancel buttons follow isestimate, and un-cancel fails once the flag is
 * already set.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanEstimatePluginTest {

    /**
     * Opens a stored resource plan by primary key.
     */
    private static FormView openPlan(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_resourceplan");
        p.setPkId(pk);
        return Host.open(p, null);
    }

    @Test
    void estimatePushesOneEstimateBillAndOpensItAfterwards() {
        // The plan is stored already marked for estimating, with cycle values the estimate can
        // take.
        FormView plan = openPlan(StandPlanRecords.bill("pmpd_resourceplan", "RP-EST-1", "isestimate", Boolean.TRUE,
                "workrepaircycle", 3, "repaircycleday", 2));
        assertEquals(Boolean.TRUE, plan.isVisible("cancelestimate"));
        assertEquals(Boolean.FALSE, plan.isVisible("uncancelestimate"));

        // Estimate opens the pushed estimate form, which must be saved before the query below can
        // find it.
        plan.invokeOperation("estimate");
        assertTrue(Host.current().invokeOperation("save").isSuccess());
        DynamicObjectCollection estimates = QueryServiceHelper.query("pmpd_hour_estimate", "id,resourceplanid",
                new QFilter[] {new QFilter("resourceplan", "=", "RP-EST-1")});
        assertEquals(1, estimates.size());
        // The estimate links back through resourceplanid holding the plan's primary key.
        assertEquals(plan.getModel().getDataEntity().getPkValue(), estimates.get(0).get("resourceplanid"));
        assertEquals("pmpd_hour_estimate", Host.current().getFormShowParameter().getFormId());

        // A second estimate must not push a new bill; it opens the existing one, so the count
        // stays at 1 while two opens are recorded.
        plan.invokeOperation("estimate");
        assertEquals(1, QueryServiceHelper.query("pmpd_hour_estimate", "id",
                new QFilter[] {new QFilter("resourceplan", "=", "RP-EST-1")}).size());
        assertEquals(2, plan.getShown().stream().filter(s -> s.equals("opened: pmpd_hour_estimate")).count(), plan.getShown().toString());
    }

    @Test
    void estimateNeedsASavedPlanMarkedForEstimating() {
        FormView draft = ResourcePlanEditPluginTest.newPlan();
        // An unsaved plan has no key, so estimate stops with a message asking to save first.
        draft.invokeOperation("estimate");
        assertTrue(draft.getShown().contains("message: 请先保存单据。"), draft.getShown().toString());

        // Saved without isestimate, this plan gets the no-estimate-needed message and no estimate
        // bill. Only un-cancel is shown.
        FormView plan = openPlan(StandPlanRecords.bill("pmpd_resourceplan", "RP-EST-2"));
        plan.invokeOperation("estimate");
        assertTrue(plan.getShown().contains("message: 该检修主资源计划无需进行工时估算。"), plan.getShown().toString());
        assertEquals(Boolean.TRUE, plan.isVisible("uncancelestimate"));
        assertTrue(QueryServiceHelper.query("pmpd_hour_estimate", "id",
                new QFilter[] {new QFilter("resourceplan", "=", "RP-EST-2")}).isEmpty());

        // Un-cancel sets isestimate in storage and swaps the buttons.
        assertTrue(plan.invokeOperation("uncancelestimate").isSuccess(), plan.getShown().toString());
        assertTrue(QueryServiceHelper.queryOne("pmpd_resourceplan", "isestimate",
                new QFilter[] {new QFilter("billno", "=", "RP-EST-2")}).getBoolean("isestimate"));
        assertEquals(Boolean.TRUE, plan.isVisible("cancelestimate"));
        // With the flag already set, a second un-cancel fails.
        assertTrue(!plan.invokeOperation("uncancelestimate").isSuccess());
    }
}
