/*
 * Saves and audits an opportunity with two competitor rows, opens its pmps_competitorinfo form
 * from the list, and checks that the rows arrive in order with rivalname and escale. A blank row
 * added afterwards must not survive save: the operation succeeds and the count returns to two.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class CompetitorPluginTest {

    @Test
    void competitorsOfTheOpportunityFillTheRowsAndEmptyRowsAreDroppedOnSave() {
        String billno = PmpsRecords.unique("CP");
        // The bill is saved, submitted and audited with selfstatus "9", the same state the other
        // list-button tests open child forms from.
        FormView bill = PmpsRecords.newBill("pmps_bismanage", "billno", billno, "org", RequestContext.get().getOrgId(), "selfstatus", "9");
        for (String rival : new String[] {"Rival A", "Rival B"}) {
            int row = bill.getModel().createNewEntryRow("competitorinfo");
            bill.getModel().setValue("rivalname", rival, row);
            bill.getModel().setValue("escale", "large", row);
        }
        PmpsRecords.run(bill, "save", "submit", "audit");

        FormView competitors = PmpsRecords.clickOnOpportunity(billno, "tblcompetitorinfo");
        IDataModel model = competitors.getModel();

        assertEquals("pmps_competitorinfo", competitors.getFormShowParameter().getFormId());
        assertEquals(2, model.getEntryRowCount("competitorinfo"));
        assertEquals("Rival A", model.getValue("rivalname", 0));
        assertEquals("Rival B", model.getValue("rivalname", 1));
        assertEquals("large", model.getValue("escale", 1));

        // The blank row raises the count to three before saving.
        model.createNewEntryRow("competitorinfo");
        assertTrue(competitors.invokeOperation("save").isSuccess());
        assertEquals(2, model.getEntryRowCount("competitorinfo"));
    }
}
