/*
 * Exercises the opportunity bill pmps_bismanage and its display form pmps_businessmanage. The
 * tests cover defaults and line arithmetic on a new bill, how a chosen business strategy narrows
 * the phase and category lookups, and how an opened opportunity of another manager shows its
 * audited follow-up and stays read-only. The base helper stores a bare base-data record with a
 * unique number and returns its pk. The pks helper maps lookup results to pks for comparison.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessManageFormPluginTest {

    private static Object base(String entity) {
        return PmpsRecords.store(entity, "number", PmpsRecords.unique(entity), "name", entity).getPkValue();
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void newOpportunityIsTheUsersAndComputesItsLines() {
        Object unit = base("bd_measureunits");
        Object material = PmpsRecords.store("bd_material", "number", PmpsRecords.unique("mat"), "baseunit", unit).getPkValue();

        FormView view = PmpsRecords.newBill("pmps_bismanage");
        IDataModel model = view.getModel();

        // Both the first team row's memberid and the header businessmid start as the current user.
        assertEquals(RequestContext.get().getCurrUserId(), ((DynamicObject) model.getValue("memberid", 0)).getPkValue());
        assertEquals(RequestContext.get().getCurrUserId(), ((DynamicObject) model.getValue("businessmid")).getPkValue());
        // null means the toolbar's enabled state was never set on a new bill, which differs from
        // false.
        assertNull(view.isEnabled("tbmain"));

        int row = model.createNewEntryRow("infoentity");
        model.setValue("infoentitymaterial", material, row);
        // Picking the material fills the row's base unit from the material's baseunit.
        assertEquals(unit, ((DynamicObject) model.getValue("infoentitybaseunit", row)).getPkValue());
        model.setValue("infoentityqty", 3, row);
        model.setValue("infoentityprice", "12.50", row);
        // Amount is quantity times price, 3 × 12.50 = 37.50. BigDecimal.equals also compares
        // scale, so the result must carry exactly two decimals.
        assertEquals(new BigDecimal("37.50"), model.getValue("infoentityamount", row));
    }

    @Test
    void categoryAndPhaseAreLimitedToTheChosenStrategy() {
        Object listedPhase = base("pmps_businessstage");
        Object otherPhase = base("pmps_businessstage");
        Object listedType = base("pmps_businesstype");
        Object otherType = base("pmps_businesstype");
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("pmps_businessstrategy");
        strategy.set("number", PmpsRecords.unique("strategy"));
        strategy.getDynamicObjectCollection("businessstageentryentity").addNew().set("bizopportunityphase", listedPhase);
        strategy.getDynamicObjectCollection("businesstypeentryentity").addNew().set("bizopportunitycategory", listedType);
        SaveServiceHelper.save(new DynamicObject[] {strategy});

        FormView view = PmpsRecords.newBill("pmps_bismanage", "bizopportunityphase", listedPhase, "bizopportunitycategory", otherType);
        // Before a strategy is chosen, the phase lookup is unrestricted and also offers the
        // unlisted phase.
        assertTrue(pks(view.f7("bizopportunityphase", -1)).contains(otherPhase));
        view.f7("businessstrategyid", -1);
        view.f7Select(strategy.getPkValue());

        // otherType is not in the strategy's category list, so it is cleared; listedPhase is in
        // the phase list, so it stays.
        assertNull(view.getModel().getValue("bizopportunitycategory"));
        assertEquals(listedPhase, ((DynamicObject) view.getModel().getValue("bizopportunityphase")).getPkValue());
        // After the choice, each lookup offers exactly the single entry the strategy lists.
        assertEquals(List.of(listedPhase), pks(view.f7("bizopportunityphase", -1)));
        assertEquals(List.of(listedType), pks(view.f7("bizopportunitycategory", -1)));
    }

    @Test
    void openedOpportunityShowsItsAuditedFollowUpAndIsReadOnlyForOthers() {
        Object manager = PmpsRecords.user().getPkValue();
        String billno = PmpsRecords.unique("BMF");
        FormView bill = PmpsRecords.newBill("pmps_bismanage", "billno", billno, "org", RequestContext.get().getOrgId());
        bill.getModel().setValue("businessmid", manager);
        Object pk = PmpsRecords.run(bill, "save");
        FormView followUp = PmpsRecords.newBill("pmps_bisfollowup", "businessno", pk);
        int row = followUp.getModel().createNewEntryRow("entryentity");
        followUp.getModel().setValue("accordingcontent", "Visited the customer", row);
        followUp.getModel().setValue("accordingperson", manager, row);
        PmpsRecords.run(followUp, "save", "submit", "audit");

        // The opportunity is opened under the display form by the current user, who is not its
        // businessmid.
        FormView view = PmpsRecords.open("pmps_businessmanage", pk);

        assertEquals(billno, view.getModel().getValue("billno"));
        assertEquals(1, view.getModel().getEntryRowCount("entrybisfollowup"));
        assertEquals("Visited the customer", view.getModel().getValue("accordingcontent", 0));
        assertEquals(manager, ((DynamicObject) view.getModel().getValue("accordingperson", 0)).getPkValue());
        assertFalse(view.isEnabled("tbmain"));
        assertTrue(view.isEnabled("bar_close"));
        assertFalse(view.getModel().getDataChanged());
    }
}
