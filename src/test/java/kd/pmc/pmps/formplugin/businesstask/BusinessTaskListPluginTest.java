/*
 * Tests the task list's taskreport operation. It opens pmps_businesstaskreport, prefilled with the
 * business and task, only for a single selected task that is audited and assigned to the current
 * user. Every other selection leaves the earlier report form current and adds a message to the
 * list.
 */
package kd.pmc.pmps.formplugin.businesstask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessTaskListPluginTest {

    /**
     * Saves a task with a fresh billno for business and person, running operations in the order
     * given. It returns the billno so the list can select the row.
     */
    private static String task(Object business, Object person, String... operations) {
        String billno = PmpsRecords.unique("TASK");
        PmpsRecords.run(PmpsRecords.newBill("pmps_businesstask", "billno", billno, "business", business, "responsperson", person), operations);
        return billno;
    }

    @Test
    void reportOpensOnlyForTheAuditedTaskOfTheCurrentUser() {
        Object business = PmpsRecords.run(PmpsRecords.newBill("pmps_bismanage", "billno", PmpsRecords.unique("BTL")), "save");
        Object me = RequestContext.get().getCurrUserId();
        // mine is audited and assigned to me, draft is only saved, and others is audited but
        // assigned to another user.
        String mine = task(business, me, "save", "submit", "audit");
        String draft = task(business, me, "save");
        String others = task(business, PmpsRecords.user().getPkValue(), "save", "submit", "audit");
        ListView list = PmpsRecords.list("pmps_businesstask");

        list.select(mine);
        list.invokeOperation("taskreport");
        FormView report = Host.current();
        assertEquals("pmps_businesstaskreport", report.getFormShowParameter().getFormId());
        assertEquals(business, ((DynamicObject) report.getModel().getValue("business")).getPkValue());
        assertEquals(mine, ((DynamicObject) report.getModel().getValue("businesstask")).getString("billno"));

        // Four rejected selections: a draft, another user's task, two rows, and none.
        list.select(draft);
        list.invokeOperation("taskreport");
        list.select(others);
        list.invokeOperation("taskreport");
        list.select(mine, draft);
        list.invokeOperation("taskreport");
        list.select();
        list.invokeOperation("taskreport");
        // No new form opened, so the report from the first call is still current. containsAll lets
        // the messages come in any order.
        assertSame(report, Host.current());
        assertTrue(list.getShown().containsAll(java.util.List.of("tip: 请选择要执行的数据。", "message: 只有已审核的任务才能进行汇报。",
                "message: 当前用户无商机汇报权限。", "message: 请勿选择多行操作。")), list.getShown().toString());
    }
}
