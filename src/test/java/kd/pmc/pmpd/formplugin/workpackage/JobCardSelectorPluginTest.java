/*
 * Opens the job card selector with a map from card id to rule ids. It checks that the selector
 * lists one row per card along with its rules, refuses to confirm while nothing is selected, and
 * returns the chosen card ids when it closes.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class JobCardSelectorPluginTest {

    @Test
    void listsTheOfferedCardsWithTheirRulesAndReturnsTheChosenOnes() {
        Object first = save("mpdm_mrocardroute", "number", unique("JC"), "name", "First");
        Object second = save("mpdm_mrocardroute", "number", unique("JC"), "name", "Second");
        Object rule = save("mpdm_applicablerule", "number", unique("R"), "name", "Rule");
        // The LinkedHashMap keeps first ahead of second, which is the row order the test expects.
        // Keys are card ids as strings and values are lists of rule ids, with an empty list for
        // second.
        Map<String, List<Long>> offered = new LinkedHashMap<>();
        offered.put(String.valueOf(first), Collections.singletonList((Long) rule));
        offered.put(String.valueOf(second), Collections.emptyList());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_jobcard_selector");
        p.setCustomParam("jobCardId2RuleIds", offered);
        FormView view = Host.open(p, null);

        assertEquals(Arrays.asList(first, second), Arrays.asList(view.getModel().getValue("jobcard_id", 0), view.getModel().getValue("jobcard_id", 1)));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("rules").size());

        // Confirming with no row selected shows a tip, leaves the form open and sets no return
        // data.
        view.getControl("btnok").click();
        assertTrue(view.getShown().contains("tip: 请选择要执行的数据。"), view.getShown().toString());
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());

        // Selecting row 1 returns a set holding only second and closes the form.
        view.<EntryGrid>getControl("entryentity").selectRows(1);
        view.getControl("btnok").click();
        assertEquals(Collections.singleton(second), view.getReturnData());
        assertTrue(view.isClosed());
    }
}
