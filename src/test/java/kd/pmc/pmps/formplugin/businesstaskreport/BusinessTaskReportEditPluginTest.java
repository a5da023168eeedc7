/*
 * Tests the task report form. Opened with a taskpkid custom parameter, it fills business and
 * businesstask from that task and its task lookup offers the task. Changing business clears the
 * task, and with no business the lookup is empty and a tip is shown.
 */
package kd.pmc.pmps.formplugin.businesstaskreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessTaskReportEditPluginTest {

    @Test
    void reportStartsFromItsTaskAndDropsTheTaskWhenTheBusinessChanges() {
        Object business = PmpsRecords.run(PmpsRecords.newBill("pmps_bismanage", "billno", PmpsRecords.unique("BTR")), "save");
        Object other = PmpsRecords.run(PmpsRecords.newBill("pmps_bismanage", "billno", PmpsRecords.unique("BTR")), "save");
        Object task = PmpsRecords.run(PmpsRecords.newBill("pmps_businesstask", "business", business), "save");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_businesstaskreport");
        // The task's pk travels only in this custom parameter, and the form must read business
        // from that task.
        p.setCustomParam("taskpkid", task);
        FormView report = Host.open(p, null);

        assertEquals(business, ((DynamicObject) report.getModel().getValue("business")).getPkValue());
        assertEquals(task, ((DynamicObject) report.getModel().getValue("businesstask")).getPkValue());
        // The task lookup for the prefilled business includes the prefilled task.
        assertEquals(task, report.f7("businesstask", -1).stream().filter(t -> task.equals(t.getPkValue())).findFirst().get().getPkValue());

        // Switching to another business drops the task, which belongs to the old one.
        report.getModel().setValue("business", other);
        assertNull(report.getModel().getValue("businesstask"));

        // With business cleared, the lookup returns nothing and a tip asks for a business first.
        report.getModel().setValue("business", null);
        assertTrue(report.f7("businesstask", -1).isEmpty());
        assertTrue(report.getShown().contains("tip: 请先选择商机号，再选择任务。"), report.getShown().toString());
    }
}
