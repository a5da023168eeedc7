/*
 * Checks that the panel work card list opened from a manage record's toolbar is filtered to that
 * manage record and shows one row per sub-entry card. The helper writes card bills straight
 * through the save service without opening a form, so the list is tested against plainly stored
 * data.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class PanelWorkCardListPluginTest {

    /**
     * Saves one card bill linked to manage, with a single panel row and one sub-entry card per
     * given sequence; with no seqs the panel row has no cards.
     */
    private static void panelCards(Object manage, String panel, Integer... seqs) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("pmpd_panelworkcard_list");
        r.set("billno", unique("PW"));
        r.set("executeworkpackmanage", manage);
        DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
        row.set("panel", panel);
        for (Integer seq : seqs) {
            row.getDynamicObjectCollection("subentryentity").addNew().set("panelseq", seq);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
    }

    @Test
    void listsThePanelCardsOfTheManageOneLinePerCard() {
        Object manage = save("pmpd_exec_workpack_manage");
        panelCards(manage, "Nose", 1, 2, 3);
        // A card, sequence 9, under a second manage record, which must not appear in the first
        // one's list.
        panelCards(save("pmpd_exec_workpack_manage"), "Tail", 9);
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        view.<Toolbar>getControl("tbmain").itemClick("bar_view_panelworkcard", null);
        ListView list = (ListView) Host.current();

        assertEquals("pmpd_panelworkcard_list", list.getBillFormId());
        // Only the first manage's cards show, one row each in order 1, 2, 3, read through the
        // sub-entry field path.
        assertEquals(Arrays.asList(1, 2, 3), list.getRows().stream().map(r -> r.getInt("subentryentity.panelseq")).collect(Collectors.toList()));
    }
}
