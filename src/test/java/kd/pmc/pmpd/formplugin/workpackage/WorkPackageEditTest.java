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
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", unique("CWP")}, "entryentity",
                new Object[] {"jobcardtitle", "first"}, new Object[] {"jobcardtitle", "second"}, new Object[] {"jobcardtitle", "third"});
        FormView view = edit("pmpd_contract_workpack", pack, null);
        view.<EntryGrid>getControl("entryentity").selectRows(2);
        view.<Toolbar>getControl("advcontoolbarap").itemClick("bar_adjustseq", null);
        FormView dialog = (FormView) Host.current();
        assertEquals("pmpd_sequence_config", dialog.getFormShowParameter().getFormId());
        dialog.getModel().setValue("sequence", 1);
        dialog.getControl("btnok").click();

        List<String> titles = load("pmpd_contract_workpack", pack).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("jobcardtitle")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("third", "first", "second"), titles);
        assertTrue(view.getShown().contains("success: 调整序号成功。"), view.getShown().toString());
    }

    @Test
    void aJobCardChosenInTheDifferenceReportFillsItsRow() {
        Object category = save("mpdm_workcategory", "number", unique("wc"), "name", "Structure");
        Object card = saveWithRows("mpdm_mrocardroute", null, new Object[] {"number", unique("JC"), "name", "Card",
                "cardname", "Door check", "cardnumid", "AUX-1", "group", category}, "pageentity",
                new Object[] {"pageseq", "1", "pagesumhours", new BigDecimal("2.5")});
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", unique("CWP")}, "entryentity",
                new Object[] {"customer_jobcardno", "CUST-1"});
        DynamicObject row = load("pmpd_contract_workpack", pack).getDynamicObjectCollection("entryentity").get(0);
        Object report = saveWithRows("pmpd_difference_report", null, new Object[] {"billno", unique("DR"), "workpackageid", pack,
                "differencetype", "multi"}, "entryentity", new Object[] {"jobcard", card});
        DynamicObject stored = load("pmpd_difference_report", report);
        stored.getDynamicObjectCollection("entry_workpack").addNew().set("workpackentryid", row.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {stored});

        FormView view = edit("pmpd_contract_workpack", pack, null);
        view.<Toolbar>getControl("advcontoolbarap").itemClick("bar_view_diffreport", null);
        ListView list = (ListView) Host.current();
        assertEquals(1, list.getRows().size());
        assertTrue(list.operationColumnClick("select", 0).isSuccess());
        list.getControl("btnok").click();

        DynamicObject filled = load("pmpd_contract_workpack", pack).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(card, filled.get("jobcard_id"));
        assertEquals("Door check", filled.getString("jobcardtitle"));
        assertEquals("AUX-1", filled.getString("auxiliarycode"));
        assertEquals("1", filled.getString("pagination"));
        assertEquals(0, new BigDecimal("2.5").compareTo(filled.getBigDecimal("workcardhours")));
        assertEquals("CUST-1", filled.getString("customer_jobcardno"));
        assertEquals("1", load("pmpd_difference_report", report).getString("ishistory"));
        assertTrue(load("pmpd_difference_report", report).getDynamicObjectCollection("entryentity").get(0).getBoolean("isselect"));
        assertTrue(view.getShown().contains("success: 工卡选择匹配成功。"), view.getShown().toString());
    }
}
