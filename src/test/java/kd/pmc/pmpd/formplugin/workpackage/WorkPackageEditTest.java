/*
 * Tests two actions of the contract work pack form. One moves selected entry rows to a new
 * sequence through the sequence dialog. The other fills an entry row from a job card picked in the
 * difference report that matching produces. Records are built with the shared helpers, and results
 * are read by loading the saved pack, which proves each action saves on its own.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class WorkPackageEditTest {

    @Test
    void adjustingTheSequenceMovesTheSelectedRowsAndSaves() {
        // Three rows, first, second and third, at positions 1 to 3.
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", unique("CWP")}, "entryentity",
                new Object[] {"jobcardtitle", "first"}, new Object[] {"jobcardtitle", "second"}, new Object[] {"jobcardtitle", "third"});
        FormView view = edit("pmpd_contract_workpack", pack, null);
        // Index 2 selects the third row.
        view.<EntryGrid>getControl("entryentity").selectRows(2);
        view.<Toolbar>getControl("advcontoolbarap").itemClick("bar_adjustseq", null);
        FormView dialog = (FormView) Host.current();
        assertEquals("pmpd_sequence_config", dialog.getFormShowParameter().getFormId());
        // Sequence 1 moves the selected row to the front while the others keep their order, giving
        // third, first, second.
        dialog.getModel().setValue("sequence", 1);
        dialog.getControl("btnok").click();

        List<String> titles = load("pmpd_contract_workpack", pack).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("jobcardtitle")).collect(Collectors.toList());
        // Loaded from storage, so the dialog's OK must have saved the pack.
        assertEquals(java.util.Arrays.asList("third", "first", "second"), titles);
        assertTrue(view.getShown().contains("success: 调整序号成功。"), view.getShown().toString());
    }

    @Test
    void aJobCardChosenInTheDifferenceReportOfAMatchFillsItsRow() {
        String number = unique("CUST");
        Object category = save("mpdm_workcategory", "number", unique("wc"), "name", "Structure");
        // The card to be chosen carries the customer number, a title, a work category and one page
        // of 2.5 hours.
        Object card = saveWithRows("mpdm_mrocardroute", null, new Object[] {"number", unique("JC"), "name", "Card",
                "cardname", "Door check", "cardnumid", number, "group", category}, "pageentity",
                new Object[] {"pageseq", "1", "pagesumhours", new BigDecimal("2.5")});
        // A second card with the same customer number and no pages, so two cards match the row.
        save("mpdm_mrocardroute", "number", unique("JC"), "name", "Same number", "cardnumid", number);
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", unique("CWP")}, "entryentity",
                new Object[] {"customer_jobcardno", number});

        FormView view = edit("pmpd_contract_workpack", pack, null);
        assertTrue(view.invokeOperation("match").isSuccess(), view.getShown().toString());
        // Match runs a second time and still succeeds before any card is chosen.
        assertTrue(view.invokeOperation("match").isSuccess(), view.getShown().toString());
        view.<Toolbar>getControl("advcontoolbarap").itemClick("bar_view_diffreport", null);
        ListView list = (ListView) Host.current();
        // Two report rows are listed; the first carries both difference types and is the one
        // chosen.
        assertEquals(2, list.getRows().size());
        assertEquals("multi,nopagehours", list.getRows().get(0).getString("differencetype"));
        // Selecting the first row's card and pressing OK writes it into the pack's first entry
        // row.
        assertTrue(list.operationColumnClick("select", 0).isSuccess());
        list.getControl("btnok").click();

        DynamicObject filled = load("pmpd_contract_workpack", pack).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(card, filled.get("jobcard_id"));
        assertEquals("Door check", filled.getString("jobcardtitle"));
        assertEquals(number, filled.getString("auxiliarycode"));
        assertEquals("1", filled.getString("pagination"));
        // compareTo ignores scale, so a stored 2.50 still equals 2.5.
        assertEquals(0, new BigDecimal("2.5").compareTo(filled.getBigDecimal("workcardhours")));
        assertEquals(number, filled.getString("customer_jobcardno"));
        assertTrue(view.getShown().contains("success: 工卡选择匹配成功。"), view.getShown().toString());
        // Once the row is filled, match no longer succeeds.
        assertTrue(!view.invokeOperation("match").isSuccess(), view.getShown().toString());
    }
}
