/*
 * Checks the team form pmps_boteam opened from the opportunity list. In the first test, row 0 of
 * boteam is the manager and row 1 is the member passed to the opportunity helper, whose
 * sales/Engineer pair (not service/Adviser) must fill department and position. The test then tries
 * deleting both rows and re-adding the member. The second test makes another user manager and
 * expects the team form to be locked.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessTeamPluginTest {

    @Test
    void teamShowsTheOpportunityTeamAndKeepsItsManager() {
        Object sales = PmpsRecords.org("Sales");
        Object service = PmpsRecords.org("Service");
        DynamicObject member = PmpsRecords.user(service, "Adviser", true, sales, "Engineer", false);
        String billno = PmpsRecords.unique("BTP");
        PmpsRecords.opportunity(billno, "9", member.getPkValue());

        FormView team = PmpsRecords.clickOnOpportunity(billno, "tblboteam");
        IDataModel model = team.getModel();

        assertEquals("pmps_boteam", team.getFormShowParameter().getFormId());
        assertEquals(2, model.getEntryRowCount("boteam"));
        assertEquals(member.getPkValue(), ((DynamicObject) model.getValue("memberid", 1)).getPkValue());
        assertEquals(sales, ((DynamicObject) model.getValue("dptid", 1)).getPkValue());
        assertEquals("Engineer", String.valueOf(model.getValue("position", 1)));
        // null: the panel's visibility is left unset on the manager's own team.
        assertNull(team.isVisible("operatepanel"));

        // Deleting row 0, the manager, is refused with an error and both rows remain; deleting row
        // 1 then goes through.
        model.deleteEntryRow("boteam", 0);
        assertEquals(2, model.getEntryRowCount("boteam"));
        assertTrue(team.getShown().contains("error: 团队中的商机经理不可删除。"), team.getShown().toString());
        model.deleteEntryRow("boteam", 1);
        assertEquals(1, model.getEntryRowCount("boteam"));

        int row = model.createNewEntryRow("boteam");
        model.setValue("memberid", member.getPkValue(), row);
        // Adding the same member again fills the department from the same sales entry.
        assertEquals(sales, ((DynamicObject) model.getValue("dptid", row)).getPkValue());
    }

    @Test
    void teamOfAnotherManagerIsReadOnly() {
        Object manager = PmpsRecords.user().getPkValue();
        String billno = PmpsRecords.unique("BTP-OTHER");
        FormView bill = PmpsRecords.newBill("pmps_bismanage", "billno", billno, "org", RequestContext.get().getOrgId(), "selfstatus", "9");
        bill.getModel().setValue("businessmid", manager);
        PmpsRecords.run(bill, "save", "submit", "audit");

        FormView team = PmpsRecords.clickOnOpportunity(billno, "tblboteam");

        assertEquals("pmps_boteam", team.getFormShowParameter().getFormId());
        // On a team managed by someone else, the operate panel and the toolbar are hidden and the
        // grid is disabled.
        assertFalse(team.isVisible("operatepanel"));
        assertFalse(team.isVisible("advcontoolbarap"));
        assertFalse(team.isEnabled("boteam"));
    }
}
