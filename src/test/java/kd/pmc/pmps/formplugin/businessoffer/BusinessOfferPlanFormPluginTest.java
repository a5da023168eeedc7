/*
 * Tests the offer plan bill. Saving rejects a second plan with the same number in the same
 * managing org, but allows the number under another org or with no org at all. The businessno
 * lookup lists opportunities by their status value.
 */
package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessOfferPlanFormPluginTest {

    @Test
    void planNumberIsUniqueWithinItsManagingOrganization() {
        Object org = PmpsRecords.org("Plan org");
        Object otherOrg = PmpsRecords.org("Other plan org");
        String number = PmpsRecords.unique("PLAN");
        FormView first = PmpsRecords.newBill("pmps_businessofferplan", "number", number, "manageorg", org);
        // Saving the same bill twice must not trip the duplicate check against its own record.
        PmpsRecords.run(first, "save", "save");

        FormView twin = PmpsRecords.newBill("pmps_businessofferplan", "number", number, "manageorg", org);
        // A second bill with the same number and org fails, and the expected tip appears among the
        // shown messages.
        assertFalse(twin.invokeOperation("save").isSuccess());
        assertTrue(twin.getShown().contains("tip: 在同一项目组织内报价方案号不可重复。"), twin.getShown().toString());

        // The rule is per org: the same number under otherOrg goes through PmpsRecords.run.
        PmpsRecords.run(PmpsRecords.newBill("pmps_businessofferplan", "number", number, "manageorg", otherOrg), "save");
    }

    @Test
    void businessNumberLookupOffersAuditedActiveOpportunities() {
        Object active = PmpsRecords.opportunity(PmpsRecords.unique("BOP-ACTIVE"), "0").getModel().getDataEntity().getPkValue();
        // The two opportunities differ only in the status value passed, "0" or "9". The lookup
        // must list the first and not the second.
        Object won = PmpsRecords.opportunity(PmpsRecords.unique("BOP-WON"), "9").getModel().getDataEntity().getPkValue();

        List<Object> offered = PmpsRecords.newBill("pmps_businessofferplan").f7("businessno", -1).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());

        assertTrue(offered.contains(active) && !offered.contains(won), offered.toString());
    }

    @Test
    void aPlanWithoutManagingOrganizationCanBeSaved() {
        // With no manageorg at all, the duplicate rule has nothing to compare against and the save
        // must succeed.
        FormView plan = PmpsRecords.newBill("pmps_businessofferplan", "number", PmpsRecords.unique("PLAN-NOORG"));
        assertTrue(plan.invokeOperation("save").isSuccess(), plan.getShown().toString());
    }
}
