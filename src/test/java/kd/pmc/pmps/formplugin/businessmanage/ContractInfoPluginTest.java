/*
 * Saves and audits an opportunity with two contract rows, opens its pmps_contract form from the
 * list, and checks what the rows carry over. The first row's customer has a master customer, so
 * the contract form must show the master instead; the second row's customer has none and is shown
 * as is. Number, amount and date are copied, while projectno starts empty.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class ContractInfoPluginTest {

    @Test
    void contractsOfTheOpportunityFillTheRowsWithTheMasterCustomer() {
        Object master = PmpsRecords.store("bd_customer", "number", PmpsRecords.unique("cust"), "name", "Master").getPkValue();
        Object customer = PmpsRecords.store("bd_customer", "number", PmpsRecords.unique("cust"), "name", "Branch", "masterid", master)
                .getPkValue();
        String billno = PmpsRecords.unique("CIP");
        FormView bill = PmpsRecords.newBill("pmps_bismanage", "billno", billno, "org", RequestContext.get().getOrgId(), "selfstatus", "9");
        int row = bill.getModel().createNewEntryRow("contract");
        bill.getModel().setValue("contractnumber", "HT-001", row);
        bill.getModel().setValue("signdate", "2024-03-01", row);
        bill.getModel().setValue("signcustomerid", customer, row);
        bill.getModel().setValue("signamount", "1200.50", row);
        // This customer is saved through its own bill rather than stored directly, and it has no
        // masterid.
        Object own = PmpsRecords.run(PmpsRecords.newBill("bd_customer", "number", PmpsRecords.unique("cust"), "name", "Own"), "save");
        bill.getModel().setValue("signcustomerid", own, bill.getModel().createNewEntryRow("contract"));
        PmpsRecords.run(bill, "save", "submit", "audit");

        FormView contracts = PmpsRecords.clickOnOpportunity(billno, "tblcontract");
        IDataModel model = contracts.getModel();

        assertEquals("pmps_contract", contracts.getFormShowParameter().getFormId());
        assertEquals(2, model.getEntryRowCount("contract"));
        assertEquals("HT-001", model.getValue("contractnumber", 0));
        assertEquals(master, ((DynamicObject) model.getValue("signcustomerid", 0)).getPkValue());
        assertEquals(own, ((DynamicObject) model.getValue("signcustomerid", 1)).getPkValue());
        // compareTo is used instead of equals, so a different scale on the stored amount does not
        // fail the check.
        assertEquals(0, new BigDecimal("1200.50").compareTo((BigDecimal) model.getValue("signamount", 0)));
        // The date is compared with the source bill's own value instead of a literal, so the test
        // does not depend on how the text was converted.
        assertEquals(bill.getModel().getValue("signdate", 0), model.getValue("signdate", 0));
        assertEquals("", model.getValue("projectno", 0));
    }
}
