/*
 * Tests how the business task form's lookups depend on the chosen business: responsible person,
 * parent task and opportunity phase. It also checks the department fill-in and opening the
 * business bill. Setup builds a strategy whose single stage entry names stage, a business using
 * that strategy with member on its team, a second business without either, and one task under each
 * business. Each assertion then compares what a lookup offers before and after business is set.
 */
package kd.pmc.pmps.formplugin.businesstask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessTaskEditPluginTest {

    /**
     * Primary keys of the records field's lookup offers.
     */
    private static List<Object> offered(FormView view, String field) {
        return view.f7(field, -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void pickersFollowTheChosenBusiness() {
        Object dpt = PmpsRecords.org("Task department");
        Object member = PmpsRecords.user(dpt, "Engineer", false).getPkValue();
        Object outsider = PmpsRecords.user().getPkValue();
        Object stage = PmpsRecords.store("pmps_businessstage", "number", PmpsRecords.unique("stage")).getPkValue();
        Object otherStage = PmpsRecords.store("pmps_businessstage", "number", PmpsRecords.unique("stage")).getPkValue();
        // The strategy is saved directly. Its one entry row makes stage the only phase the task's
        // phase lookup may offer.
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("pmps_businessstrategy");
        strategy.set("number", PmpsRecords.unique("strategy"));
        strategy.getDynamicObjectCollection("businessstageentryentity").addNew().set("bizopportunityphase", stage);
        SaveServiceHelper.save(new DynamicObject[] {strategy});
        FormView bill = PmpsRecords.newBill("pmps_bismanage", "billno", PmpsRecords.unique("BT"), "businessstrategyid", strategy.getPkValue());
        // member joins the boteam team of the first business; outsider belongs to no team.
        bill.getModel().setValue("memberid", member, bill.getModel().createNewEntryRow("boteam"));
        Object business = PmpsRecords.run(bill, "save");
        Object otherBusiness = PmpsRecords.run(PmpsRecords.newBill("pmps_bismanage", "billno", PmpsRecords.unique("BT")), "save");
        Object sibling = PmpsRecords.run(PmpsRecords.newBill("pmps_businesstask", "business", business), "save");
        Object foreign = PmpsRecords.run(PmpsRecords.newBill("pmps_businesstask", "business", otherBusiness), "save");

        FormView task = PmpsRecords.newBill("pmps_businesstask");
        // Before a business is chosen, the person lookup offers nothing and a tip is shown
        // instead.
        assertTrue(offered(task, "responsperson").isEmpty());
        assertTrue(task.getShown().contains("tip: 请先选择商机号，再选择责任人。"), task.getShown().toString());

        task.getModel().setValue("business", business);
        List<Object> people = offered(task, "responsperson");
        // Offered people are the current user and team members; a user outside the team is left
        // out.
        assertTrue(people.contains(RequestContext.get().getCurrUserId()) && people.contains(member) && !people.contains(outsider));
        // Parent task candidates come only from tasks of the same business: sibling is offered,
        // foreign is not.
        List<Object> parents = offered(task, "uptaskid");
        assertTrue(parents.contains(sibling) && !parents.contains(foreign), parents.toString());
        // Exactly [stage]: otherStage exists but is not in the business's strategy.
        assertEquals(List.of(stage), offered(task, "bizopportunityphase"));
        assertFalse(offered(task, "bizopportunityphase").contains(otherStage));

        // Choosing member through the lookup fills responsdepartment with dpt, the department
        // member was created under.
        task.f7("responsperson", -1);
        task.f7Select(member);
        assertEquals(dpt, ((DynamicObject) task.getModel().getValue("responsdepartment")).getPkValue());

        // Viewing the business field's detail opens the pmps_bismanage bill whose pk is business.
        task.f7ViewDetail("business", -1);
        FormView detail = Host.current();
        assertEquals("pmps_bismanage", detail.getFormShowParameter().getFormId());
        assertEquals(business, ((BillShowParameter) detail.getFormShowParameter()).getPkId());
    }
}
