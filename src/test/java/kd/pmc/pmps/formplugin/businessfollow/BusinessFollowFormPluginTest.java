/*
 * Drives the follow-up bill pmps_bisfollowup through the stub host to check two behaviours of its
 * form plug-in. The first test seeds opportunities in different states, reads what the businessno
 * lookup offers, and then opens the chosen one's detail to see where it lands. The second saves
 * and audits a template, then uses the bar_template item twice: once closing the dialog without a
 * choice, and once searching, picking and confirming a row. Records use unique numbers so the
 * tests can run beside other data.
 */
package kd.pmc.pmps.formplugin.businessfollow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessFollowFormPluginTest {

    @Test
    void businessNumberLookupOffersAuditedActiveOpportunitiesAndOpensThemInATab() {
        // Only the pks are kept. The opportunities get self status "0" and "9", and the draft is
        // saved but never submitted or audited, so the lookup has one record to offer and two to
        // leave out.
        Object active = PmpsRecords.opportunity(PmpsRecords.unique("BFF-ACTIVE"), "0").getModel().getDataEntity().getPkValue();
        Object won = PmpsRecords.opportunity(PmpsRecords.unique("BFF-WON"), "9").getModel().getDataEntity().getPkValue();
        Object draft = PmpsRecords.run(PmpsRecords.newBill("pmps_bismanage", "billno", PmpsRecords.unique("BFF-DRAFT")), "save");
        FormView followUp = PmpsRecords.newBill("pmps_bisfollowup");

        List<Object> offered = followUp.f7("businessno", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(active), offered.toString());
        assertFalse(offered.contains(won) || offered.contains(draft), offered.toString());

        // The value is selected before asking for detail, and the check on the opened pk shows
        // that the detail follows the field's current value.
        followUp.f7Select(active);
        followUp.f7ViewDetail("businessno", -1);
        FormView detail = Host.current();
        assertEquals("pmps_bismanage", detail.getFormShowParameter().getFormId());
        assertEquals(active, ((BillShowParameter) detail.getFormShowParameter()).getPkId());
        // The detail must open as a new tab of the main page, into target key tabap.
        assertEquals(ShowType.MainNewTabPage, detail.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("tabap", detail.getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void aTemplateChosenInTheDialogReplacesTheRowsAndClosingUnchosenKeepsThem() {
        String number = PmpsRecords.unique("BFF-TPL");
        FormView template = PmpsRecords.newBill("pmps_businessfollow", "number", number, "name", number);
        template.getModel().setValue("followupcontent", "Call back", template.getModel().createNewEntryRow("entryentity"));
        PmpsRecords.run(template, "save", "submit", "audit");
        FormView followUp = PmpsRecords.newBill("pmps_bisfollowup");
        followUp.getModel().setValue("accordingcontent", "Own row", followUp.getModel().createNewEntryRow("entryentity"));
        Toolbar toolbar = followUp.getControl("tbmain");

        // Closing the first dialog without choosing must leave the own row untouched.
        toolbar.itemClick("bar_template", "bar_template");
        Host.current().close();
        assertEquals("Own row", followUp.getModel().getValue("accordingcontent", 0));
        toolbar.itemClick("bar_template", "bar_template");
        FormView dialog = Host.current();
        assertEquals("pmps_bisfollow_f7_list", dialog.getFormShowParameter().getFormId());
        ((Search) dialog.getControl("searchap")).search(number);
        ((EntryGrid) dialog.getControl("entryentity")).entryRowClick(0);
        dialog.getControl("btnok").click();
        // A confirmed choice replaces the rows rather than appending: the own row is gone, and the
        // single row carries the template's followupcontent as accordingcontent.
        assertEquals(1, followUp.getModel().getEntryRowCount("entryentity"));
        assertEquals("Call back", followUp.getModel().getValue("accordingcontent", 0));
    }
}
