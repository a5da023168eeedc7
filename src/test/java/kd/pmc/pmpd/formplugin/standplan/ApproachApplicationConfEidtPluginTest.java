/*
 * Tests the duplicate-check scheme opened from an application bill. Rule rows tick which header
 * fields must match, the scheme is saved and reloaded, and running it lists other applications
 * whose values agree with the current one. The result is a tree entry with the current bill as
 * parent and each match as child, and a billno link in the tree opens the matching bill.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ApproachApplicationConfEidtPluginTest {

    /**
     * Builds and saves an application with one entry row; the save result is asserted so a failed
     * save reports its shown messages instead of surfacing later as a missing match.
     */
    private static FormView application(String billNo, Object customer, Object equipment, String start) {
        FormView view = ApproachApplicationEditPluginTest.newApplication();
        view.getModel().setValue("billno", billNo);
        view.getModel().setValue("customer", customer);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("equipment", equipment, 0);
        view.getModel().setValue("starttime", start, 0);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        return view;
    }

    @Test
    void distinctListsTheEntriesOfOtherApplicationsThatMatchTheRule() {
        Object customer = StandPlanRecords.base("bd_customer", "AAC-CUST");
        Object equipment = StandPlanRecords.base("mpdm_equipment", "AAC-EQ");
        Object other = StandPlanRecords.base("mpdm_equipment", "AAC-EQ-OTHER");
        FormView mine = application("AAC-1", customer, equipment, "2031-07-01 08:00:00");
        Object same = application("AAC-2", customer, equipment, "2031-07-03 08:00:00").getModel().getDataEntity().getPkValue();
        // AAC-3 shares the customer but has other equipment, so a customer-and-equipment rule must
        // not list it.
        application("AAC-3", customer, other, "2031-07-03 08:00:00");

        mine.invokeOperation("distinct");
        FormView scheme = Host.current();
        assertEquals("pmpd_appdistinctconf", scheme.getFormShowParameter().getFormId());
        // Existing rule rows are cleared first so the scheme holds exactly the one row built here.
        scheme.getModel().deleteEntryData("entryentity");
        scheme.getModel().createNewEntryRow("entryentity");
        scheme.getModel().setValue("fcustomerid", Boolean.TRUE);
        scheme.getModel().setValue("fequipmentid", Boolean.TRUE);
        // Ticking the two field flags writes their keys, comma-joined in this order, into the
        // row's selectfields text.
        assertEquals("fcustomerid,fequipmentid", scheme.getModel().getValue("selectfields", 0));
        assertTrue(scheme.invokeOperation("save").isSuccess(), scheme.getShown().toString());
        scheme.close();

        // the saved scheme comes back when the form is opened again
        mine.invokeOperation("distinct");
        FormView conf = Host.current();
        // Reopening shows one rule row with its equipment flag still set, so the flags are rebuilt
        // from the saved scheme.
        assertEquals(1, conf.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.TRUE, conf.getModel().getValue("fequipmentid"));
        assertTrue(conf.invokeOperation("distinct").isSuccess());

        DynamicObjectCollection tree = conf.getModel().getEntryEntity("treeentryentity");
        // Two rows result: AAC-1 as parent and AAC-2 as child, whose pid equals the parent id,
        // while AAC-3 is left out; the filter panel ends collapsed.
        assertEquals(2, tree.size(), tree.toString());
        DynamicObject parent = tree.get(0);
        DynamicObject child = tree.get(1);
        assertEquals("AAC-1", parent.getString("billno"));
        assertEquals("AAC-2", child.getString("billno"));
        assertEquals(parent.getLong("id"), child.getLong("pid"));
        assertEquals(Boolean.TRUE, conf.getControlMetadata("filterinfo").get("collapse"));

        // Row 1 is the child, so its link opens AAC-2, whose key was kept in same.
        conf.<TreeEntryGrid>getControl("treeentryentity").hyperLinkClick("billno", 1);
        FormView opened = Host.current();
        assertEquals("pmpd_approachapplication", opened.getFormShowParameter().getFormId());
        assertEquals(same, opened.getModel().getDataEntity().getPkValue());
    }

    @Test
    void clickingARuleRowShowsItsFields() {
        FormView application = ApproachApplicationEditPluginTest.newApplication();
        application.invokeOperation("distinct");
        FormView rules = Host.current();
        rules.getModel().deleteEntryData("entryentity");
        rules.getModel().createNewEntryRow("entryentity");
        rules.getModel().setValue("fcustomerid", Boolean.TRUE);
        rules.getModel().createNewEntryRow("entryentity");
        // A new rule row starts with every flag false, so the checkboxes show only the current
        // row's choice.
        assertEquals(Boolean.FALSE, rules.getModel().getValue("fcustomerid"));
        rules.getModel().setValue("fstarttime", Boolean.TRUE);

        // Clicking row 0 loads its flags back, customer on and start time off, while row 1 keeps
        // fstarttime in its own selectfields.
        rules.<EntryGrid>getControl("entryentity").entryRowClick(0);

        assertEquals(Boolean.TRUE, rules.getModel().getValue("fcustomerid"));
        assertEquals(Boolean.FALSE, rules.getModel().getValue("fstarttime"));
        assertEquals("fstarttime", rules.getModel().getValue("selectfields", 1));
    }
}
