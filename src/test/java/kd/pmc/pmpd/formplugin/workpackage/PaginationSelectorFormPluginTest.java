/*
 * Checks that the page chosen in the pagination list and the page chosen in the selection bill
 * stay in step. It saves one manage, one pack with two work order rows, and two selections, the
 * first holding pages 1-2 and 3-4. The list is opened from the pack and 1-2 is selected there. The
 * bill is then opened from that row's billno link and the other page is chosen, after which the
 * list's operation column must offer cancel or select to match.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.PaginationData.cells;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class PaginationSelectorFormPluginTest {

    /**
     * True when the row's operation column holds a visible item with that operation key; the cell
     * value is read as a list of OperationColItem.
     */
    @SuppressWarnings("unchecked")
    private static boolean shows(ListView list, int row, String operation) {
        return ((List<OperationColItem>) cells(list, row).get("operatecolumn")).stream()
                .anyMatch(i -> operation.equals(i.getOperationKey()) && i.isVisible());
    }

    @Test
    void aPageChosenInTheBillIsTheSelectionOfTheList() {
        Object manage = save("pmpd_exec_workpack_manage");
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        Object pack = saveWithRows("pmpd_exec_workpack", params, new Object[] {"name", unique("MP")}, "entryentity",
                new Object[] {"jobno", "MO-A"}, new Object[] {"jobno", "MO-B"});
        DynamicObjectCollection packRows = load("pmpd_exec_workpack", pack).getDynamicObjectCollection("entryentity");
        Object first = selection(packRows.get(0).getPkValue(), order(), "1-2", "3-4");
        selection(packRows.get(1).getPkValue(), order(), "5");
        ListView list = openFromPack(edit("pmpd_exec_workpack", pack, params));
        // 1-2 is selected in the list first, so the bill opened next should start with that page
        // ticked.
        list.operationColumnClick("select", row(list, first, "1-2"));

        list.getBillList().hyperLinkClick("billno", row(list, first, "1-2"));
        FormView bill = (FormView) Host.current();
        // The bill is expected to open on the page chosen in the list, with row 0 ticked.
        assertEquals("1/2", bill.getModel().getValue("currentpage"));
        assertTrue((Boolean) bill.getModel().getValue("isselect", 0));

        // Ticking row 1 is expected to untick row 0, so the bill keeps only one page of the
        // selection chosen.
        bill.getModel().setValue("isselect", true, 1);
        assertFalse((Boolean) bill.getModel().getValue("isselect", 0));
        bill.close();

        // After the bill closes, the list follows the bill: 3-4 shows cancel and not select, while
        // 1-2 offers select again.
        assertTrue(shows(list, row(list, first, "3-4"), "cancel"));
        assertFalse(shows(list, row(list, first, "3-4"), "select"));
        assertTrue(shows(list, row(list, first, "1-2"), "select"));
    }
}
