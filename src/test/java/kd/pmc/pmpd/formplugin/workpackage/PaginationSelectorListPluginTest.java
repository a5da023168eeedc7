/*
 * Runs multi-page handling from the list opened on a pack. A confirm with no page chosen fails. A
 * page whose selection points at order id 42 fails in the work order service and stays
 * unprocessed. A page of the saved order is written to that order, marks its selection as history,
 * fills the pack row and drops out of the list. Closing the list then refreshes the open pack
 * form.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.PaginationData.ids;
import static kd.pmc.pmpd.formplugin.workpackage.PaginationData.openFromPack;
import static kd.pmc.pmpd.formplugin.workpackage.PaginationData.order;
import static kd.pmc.pmpd.formplugin.workpackage.PaginationData.row;
import static kd.pmc.pmpd.formplugin.workpackage.PaginationData.selection;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PaginationSelectorListPluginTest {

    @Test
    void theChosenPagesGoToTheWorkOrdersAndBackToThePackRows() {
        Object manage = save("pmpd_exec_workpack_manage");
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        Object pack = saveWithRows("pmpd_exec_workpack", params, new Object[] {"name", unique("MP")}, "entryentity",
                new Object[] {"jobno", "MO-A"}, new Object[] {"jobno", "MO-B"});
        DynamicObjectCollection packRows = load("pmpd_exec_workpack", pack).getDynamicObjectCollection("entryentity");
        Object order = order();
        Object done = selection(packRows.get(0).getPkValue(), order, "1-3", "4-6");
        // The orphan's order id 42 is expected to make the work order service fail when its page
        // is confirmed.
        Object orphan = selection(packRows.get(1).getPkValue(), 42L, "7");

        FormView packView = edit("pmpd_exec_workpack", pack, params);
        ListView list = openFromPack(packView);
        // Both selections are listed in save order, each once however many pages it has.
        assertEquals(Arrays.asList(done, orphan), ids(list));

        list.getControl("btnok").click();
        assertTrue(list.getShown().contains("tip: 请选择页码后执行。"), list.getShown().toString());

        // The failed run shows the service failure tip and leaves ishistory at 0. Cancelling the
        // orphan's page keeps it out of the next confirm.
        list.operationColumnClick("select", row(list, orphan, "7"));
        list.getControl("btnok").click();
        assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("tip: 执行工单服务失败，原因：")), list.getShown().toString());
        assertEquals("0", load("pmpd_pagination_selector", orphan).getString("ishistory"));
        list.operationColumnClick("cancel", row(list, orphan, "7"));

        // Confirming 4-6 writes it to the order's pageseq, sets ishistory to 1, copies it to the
        // first pack row and removes the selection from the list.
        list.operationColumnClick("select", row(list, done, "4-6"));
        list.getControl("btnok").click();
        assertTrue(list.getShown().contains("success: 多页处理成功。"), list.getShown().toString());
        assertEquals("4-6", load("pom_mroorder", order).getString("pageseq"));
        assertEquals("1", load("pmpd_pagination_selector", done).getString("ishistory"));
        assertEquals("4-6", load("pmpd_exec_workpack", pack).getDynamicObjectCollection("entryentity").get(0).getString("pagination"));
        assertFalse(ids(list).contains(done));

        // Closing the list is expected to reload the pack form, which then shows 4-6 and still
        // keeps its jobno.
        list.close();
        assertEquals("4-6", packView.getModel().getValue("pagination", 0));
        assertEquals("MO-A", packView.getModel().getValue("jobno", 0));
    }
}
