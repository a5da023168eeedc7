/*
 * Tests the clue-claim (pmps_clueget) list. The list shows only claims of the current user. Its
 * closeoff and openon operations move both a claim and the clue with the same bill number between
 * statuses, and a repeat of the same operation is refused.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ClueGetPluginTest {

    /**
     * Local save helper that takes up to two field and value pairs, where a null field2 sets only
     * the first. Unlike ClueFixtures.save, it returns the pk as an Object.
     */
    private static Object save(String form, String field, Object value, String field2, Object value2) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        view.getModel().setValue(field, value);
        if (field2 != null) {
            view.getModel().setValue(field2, value2);
        }
        assertTrue(view.invokeOperation("save").isSuccess());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void listShowsOnlyTheClaimsOfTheCurrentUser() {
        Object otherUser = save("bos_user", "number", "clueget-other", "name", "Other");
        // The first claim leaves creator unset, while the second names another user. The list must
        // keep the first and drop the second.
        save("pmps_clueget", "billno", "CG-MINE", null, null);
        save("pmps_clueget", "billno", "CG-OTHER", "creator", otherUser);

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pmps_clueget");
        ListView view = (ListView) Host.open(list, null);

        List<String> billNos = view.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(billNos.contains("CG-MINE"), billNos.toString());
        assertFalse(billNos.contains("CG-OTHER"), billNos.toString());
    }

    @Test
    void closingAClaimClosesItsClueAndOpeningGivesBothTheirStatusBack() {
        // Claim and clue carry the same bill number and both start at status 3.
        ClueFixtures.save("pmps_clueget", "billno", "CG-CLOSE", "cluestatus", "3");
        long clue = ClueFixtures.save("pmps_clue", "billno", "CG-CLOSE", "cluestatus", "3", "custtype", "B", "custbigname", "Big customer");
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pmps_clueget");
        ListView view = (ListView) Host.open(list, null);
        view.select("CG-CLOSE");

        // closeoff moves both the listed claim and the clue from 3 to 4, and keeps the earlier 3
        // in the clue's precluestatus.
        assertTrue(view.invokeOperation("closeoff").isSuccess(), view.getShown().toString());
        assertEquals("4", view.getRows().stream().filter(r -> "CG-CLOSE".equals(r.getString("billno"))).findFirst().get().getString("cluestatus"));
        assertEquals("4", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertEquals("3", ClueFixtures.text("pmps_clue", clue, "precluestatus"));
        // A second closeoff on the already-changed claim must fail.
        assertFalse(view.invokeOperation("closeoff").isSuccess());

        // openon brings claim and clue back to 3, and repeating it fails as well.
        assertTrue(view.invokeOperation("openon").isSuccess(), view.getShown().toString());
        assertEquals("3", ClueFixtures.claim("CG-CLOSE", "cluestatus"));
        assertEquals("3", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertFalse(view.invokeOperation("openon").isSuccess());
    }
}
