/*
 * Checks the seebusiness list operation on follow-up bills: with one row selected it opens the
 * linked opportunity, and with two it refuses. Both follow-ups point at the same opportunity, so
 * the two selections differ only in row count.
 */
package kd.pmc.pmps.formplugin.businessfollow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessFollowListPluginTest {

    @Test
    void seeBusinessOpensTheOpportunityOfTheChosenFollowUp() {
        String billno = PmpsRecords.unique("BFL");
        Object opportunity = PmpsRecords.run(PmpsRecords.newBill("pmps_bismanage", "billno", billno), "save");
        String first = PmpsRecords.unique("BFL-F");
        String second = PmpsRecords.unique("BFL-F");
        PmpsRecords.run(PmpsRecords.newBill("pmps_bisfollowup", "billno", first, "businessno", opportunity), "save");
        PmpsRecords.run(PmpsRecords.newBill("pmps_bisfollowup", "billno", second, "businessno", opportunity), "save");
        ListView list = PmpsRecords.list("pmps_bisfollowup");

        list.select(first);
        list.invokeOperation("seebusiness");
        FormView business = Host.current();
        // The opportunity was saved as pmps_bismanage, but the operation opens the same pk under
        // form pmps_businessmanage, in edit status, with the saved billno loaded.
        assertEquals("pmps_businessmanage", business.getFormShowParameter().getFormId());
        assertEquals(opportunity, ((BillShowParameter) business.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.EDIT, business.getFormShowParameter().getStatus());
        assertEquals(billno, business.getModel().getValue("billno"));

        list.select(first, second);
        list.invokeOperation("seebusiness");
        // assertSame shows that no new form was opened; the refusal appears only as a tip on the
        // list.
        assertSame(business, Host.current());
        assertTrue(list.getShown().contains("tip: 请勿选择多行操作。"), list.getShown().toString());
    }
}
