/*
 * Checks that the panel comparison list opened from a manage record's toolbar shows one row per
 * sub-entry card. It also checks that an import started from that list appears only after the
 * import form closes. The import form's listName custom parameter is handed to Importer.run so the
 * import targets that list.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Importer;

class PanelComparsionTableListTest {

    /**
     * Keeps every row's bill number in row order, duplicates included, so counting a number gives
     * the rows of its bill.
     */
    private static List<String> billNos(ListView list) {
        return list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void importFromTheManagePageLandsInItsListOneLinePerCard() {
        Object manage = save("pmpd_exec_workpack_manage");
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        view.<Toolbar>getControl("tbmain").itemClick("bar_view_panelcomparsion", null);
        ListView list = (ListView) Host.current();
        // The list is built over the sub-entry, which is why one bill can fill several rows.
        assertEquals("subentryentity", list.getBillList().getEntryEntity());

        // The import operation does not succeed on the list itself; it leaves the import form as
        // the current host form instead.
        assertFalse(list.invokeOperation("importdata").isSuccess());
        FormView importForm = (FormView) Host.current();
        assertEquals("bos_importentity", importForm.getFormShowParameter().getFormId());
        String billNo = unique("PC");
        // One bill with one panel row holding two sub-entry cards, sequences 1 and 2, written as a
        // tab-separated header line and data line.
        Importer.run("pmpd_panel_comparsion", Arrays.asList("billno\tentryentity.panel\tentryentity.subentryentity",
                billNo + "\tNose\t[{\"panelseq\": 1}, {\"panelseq\": 2}]"), (String) importForm.getFormShowParameter().getCustomParam("listName"), "new");
        // The list has not reloaded while the import form is open, so the new bill must not show
        // yet.
        assertFalse(billNos(list).contains(billNo));
        importForm.close();
        // Closing the import form refreshes the list, and the bill shows once per card, 2 rows.
        assertEquals(2, billNos(list).stream().filter(billNo::equals).count(), billNos(list).toString());
    }
}
