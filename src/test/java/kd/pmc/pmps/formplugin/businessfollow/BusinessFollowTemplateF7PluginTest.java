/*
 * Opens the template dialog pmps_bisfollow_f7_list on its own and checks which pmps_businessfollow
 * templates it lists, how its search narrows them, where the number hyperlink leads and what btnok
 * returns. The template helper saves a record whose number and name are equal and runs the given
 * operations, so one call yields either an audited or a merely saved template. The rows helper
 * reads the pks in the dialog's grid as it stands at the moment of the call.
 */
package kd.pmc.pmps.formplugin.businessfollow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessFollowTemplateF7PluginTest {

    private static Object template(String number, String... operations) {
        return PmpsRecords.run(PmpsRecords.newBill("pmps_businessfollow", "number", number, "name", number), operations);
    }

    private static List<Object> rows(FormView dialog) {
        return dialog.getModel().getEntryEntity("entryentity").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void dialogListsAuditedTemplatesFindsThemAndReturnsTheChosenOne() {
        String prefix = PmpsRecords.unique("TPLF7") + "-";
        Object audited = template(prefix + "A", "save", "submit", "audit");
        Object saved = template(prefix + "B", "save");
        // This is a second audited template under a different prefix, so the search below has an
        // audited record to filter out.
        Object other = template(PmpsRecords.unique("OTHER"), "save", "submit", "audit");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmps_bisfollow_f7_list");
        FormView dialog = Host.open(p, null);

        assertTrue(rows(dialog).contains(audited) && rows(dialog).contains(other), rows(dialog).toString());
        assertFalse(rows(dialog).contains(saved), rows(dialog).toString());

        ((Search) dialog.getControl("searchap")).search(" " + prefix + "A ");
        assertEquals(List.of(audited), rows(dialog));

        EntryGrid grid = dialog.getControl("entryentity");
        grid.hyperLinkClick("number", 0);
        FormView shown = Host.current();
        assertEquals("pmps_businessfollow", shown.getFormShowParameter().getFormId());
        assertEquals(audited, ((BillShowParameter) shown.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.VIEW, shown.getFormShowParameter().getStatus());

        dialog.getControl("btnok").click();
        assertEquals(audited, dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }
}
