/*
 * Test helpers for page selections. They save pmpd_pagination_selector bills that tie a pack row
 * to a work order with one entry per page range, save bare MRO orders, open the selection list
 * from a pack form, and find list rows by selection id and page text. The list shows one row per
 * selection entry, so the same id can appear in several rows; row matches on both id and page, and
 * ids removes the repeats.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** Page selections of execute work package rows, and their list opened from the pack. */
final class PaginationData {
    private PaginationData() {
    }

    /** A page selection for a pack row and its work order, one entry row per page range. */
    static Object selection(Object packRowId, Object orderId, String... pages) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("pmpd_pagination_selector");
        s.set("billno", unique("PS"));
        s.set("workpackentryid", packRowId);
        s.set("jobid", orderId);
        // Each page string becomes its own entry row, so selection(row, order, "1-2", "3-4")
        // yields two entries that the list shows as separate rows.
        for (String page : pages) {
            s.getDynamicObjectCollection("entryentity").addNew().set("pagination", page);
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s.getPkValue();
    }

    /**
     * Saves an MRO order that has only a unique billno, which is enough for a selection to point
     * at.
     */
    static Object order() {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
        o.set("billno", unique("MO"));
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getPkValue();
    }

    /**
     * Clicks bar_handle_multipage on the pack form and returns the list that the click leaves
     * current.
     */
    static ListView openFromPack(FormView pack) {
        pack.<Toolbar>getControl("advcontoolbarap").itemClick("bar_handle_multipage", null);
        return (ListView) Host.current();
    }

    /** The list row showing this page of this selection. */
    static int row(ListView list, Object selection, String page) {
        List<DynamicObject> rows = list.getRows();
        for (int i = 0; i < rows.size(); i++) {
            // String.valueOf compares the ids by their text, whatever boxed type each side holds.
            if (String.valueOf(selection).equals(String.valueOf(rows.get(i).get("id")))
                    && page.equals(rows.get(i).getString("entryentity.pagination"))) {
                return i;
            }
        }
        // When nothing matches, the calling test fails at once with the page and the selection in
        // the message.
        throw new AssertionError(page + " of " + selection + " is not listed");
    }

    /**
     * distinct keeps first-seen order, so a selection with several pages is listed only once.
     */
    static List<Object> ids(ListView list) {
        return list.getRows().stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
    }

    /**
     * Returns the cell values the bill list shows for that row, keyed by field.
     */
    static Map<String, Object> cells(ListView list, int row) {
        return list.getBillList().getShownRows().get(row);
    }
}
