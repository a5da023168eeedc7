/*
 * Exercises the duplicate check on saved pmps_clue bills. Clicking clueduplicatecheck fills and
 * shows the billlistap list with the other clues of the same customer, then swaps that button for
 * clueduplicateuncheck. Choosing a different customer afterwards hides the list and brings the
 * check button back. For big-name customers (type B) a match is any clue whose name contains the
 * entered text, and an empty customer gives a tip instead of a search.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

class ClueDuplidateCheckPluginTest {

    /**
     * Bill numbers of the rows currently loaded into the embedded result list on the form.
     */
    private static List<String> results(FormView view) {
        BillList list = view.getControl("billlistap");
        return list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void checkListsTheOtherCluesOfTheSameCustomerUntilAnotherCustomerIsChosen() {
        long one = ClueFixtures.save("bd_customer", "number", "dup-c1", "name", "Dup Customer One");
        long two = ClueFixtures.save("bd_customer", "number", "dup-c2", "name", "Dup Customer Two");
        // DUP-A shares customer one with the bill opened below, DUP-B, and DUP-C has customer two.
        // So only DUP-A may be listed: the open bill itself and the other customer's clue are both
        // left out.
        ClueFixtures.save("pmps_clue", "billno", "DUP-A", "custtype", "A", "custname", one);
        long second = ClueFixtures.save("pmps_clue", "billno", "DUP-B", "custtype", "A", "custname", one);
        ClueFixtures.save("pmps_clue", "billno", "DUP-C", "custtype", "A", "custname", two);

        FormView view = ClueFixtures.openBill("pmps_clue", second);
        assertEquals(Boolean.FALSE, view.isVisible("billlistap"));
        view.getControl("clueduplicatecheck").click();
        List<String> found = results(view);
        assertTrue(found.contains("DUP-A"), found.toString());
        assertTrue(!found.contains("DUP-B") && !found.contains("DUP-C"), found.toString());
        assertEquals(Boolean.TRUE, view.isVisible("billlistap"));
        assertEquals(Boolean.FALSE, view.isVisible("clueduplicatecheck"));
        assertEquals(Boolean.TRUE, view.isVisible("clueduplicateuncheck"));

        // Picking the same customer again keeps the results visible. Switching to customer two
        // hides them and restores the check button.
        view.f7("custname", 0);
        view.f7Select("dup-c1");
        assertEquals(Boolean.TRUE, view.isVisible("billlistap"));
        view.f7("custname", 0);
        view.f7Select("dup-c2");
        assertEquals(Boolean.FALSE, view.isVisible("billlistap"));
        assertEquals(Boolean.TRUE, view.isVisible("clueduplicatecheck"));
    }

    @Test
    void bigNameCheckMatchesContainedTextAndAnEmptyCustomerIsRefused() {
        ClueFixtures.save("pmps_clue", "billno", "DUP-BIG-1", "custtype", "B", "custbigname", "The Dup Big Co");
        ClueFixtures.save("pmps_clue", "billno", "DUP-BIG-2", "custtype", "B", "custbigname", "Other Co");
        FormView view = ClueFixtures.openBill("pmps_clue", ClueFixtures.save("pmps_clue", "billno", "DUP-BIG-3",
                "custtype", "B", "custbigname", "Third"));

        // Switching the type to A and back to B clears custbigname, which leaves an empty customer
        // for the check to refuse.
        view.getModel().setValue("custtype", "A");
        view.getModel().setValue("custtype", "B");
        assertEquals(null, view.getModel().getValue("custbigname"));
        view.getControl("clueduplicatecheck").click();
        assertTrue(view.getShown().contains("tip: 请输入客户信息。"), view.getShown().toString());
        assertEquals(Boolean.FALSE, view.isVisible("billlistap"));

        // The text Dup Big is contained in The Dup Big Co but not in Other Co, so only DUP-BIG-1
        // matches.
        view.getModel().setValue("custbigname", "Dup Big");
        view.getControl("clueduplicatecheck").click();
        List<String> found = results(view);
        assertTrue(found.contains("DUP-BIG-1") && !found.contains("DUP-BIG-2"), found.toString());
    }
}
