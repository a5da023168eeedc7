/*
 * Opens the release-setting form, which has one entry row for each resource plan field. Customer
 * is listed as released for pmpd_resourceplan, while billno is listed as unreleased with its
 * checkbox disabled, and fields such as id and org_id get no row at all. After customer is
 * unticked, the reset button must restore the tick without changing the row count, and the last
 * row carries no field.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ResourcePlanReleaseSettingEditTest {

    /**
     * Returns the index of the first row whose field matches, or -1 when no row has that field;
     * the absence loop below relies on the -1.
     */
    private static int rowOf(FormView view, String field) {
        List<String> fields = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("field")).collect(Collectors.toList());
        return fields.indexOf(field);
    }

    @Test
    void listsThePlanFieldsAndLocksTheOnesNeverReleased() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("pmpd_releasesetting");
        FormView view = Host.open(p, null);

        int customer = rowOf(view, "customer");
        int billNo = rowOf(view, "billno");
        int repair = rowOf(view, "entry_repair");
        // entry_repair, an entry field, must come after customer, and all three indexes are
        // printed if the check fails.
        assertTrue(customer >= 0 && billNo >= 0 && repair > customer, customer + " " + billNo + " " + repair);
        assertEquals(Boolean.TRUE, view.getModel().getValue("isrelease", customer));
        assertEquals("pmpd_resourceplan", view.getModel().getValue("entity", customer));
        assertEquals(Boolean.FALSE, view.getModel().getValue("isrelease", billNo));
        // "isrelease#" followed by a row index is the key of one row's checkbox cell, which must
        // be locked for billno.
        assertEquals(Boolean.FALSE, view.isEnabled("isrelease#" + billNo));
        for (String left : new String[] {"id", "pulishstatus", "changeentity", "pmpd_resourceplan_dif", "org_id"}) {
            assertEquals(-1, rowOf(view, left), left);
        }

        view.getModel().setValue("isrelease", Boolean.FALSE, customer);
        // The row count is taken before the reset, so the check shows that reset rebuilds the rows
        // rather than adding new ones.
        int rows = view.getModel().getEntryRowCount("entryentity");
        view.<Toolbar>getControl("advcontoolbarap").itemClick("reset", "reset");
        assertEquals(rows, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isrelease", rowOf(view, "customer")));
        DynamicObject last = view.getModel().getEntryEntity("entryentity").get(rows - 1);
        // The last row's field must be null or empty.
        assertFalse(last.getString("field") != null && !last.getString("field").isEmpty());
    }
}
