/*
 * Tests the lookups of the pmps_clue edit form and the saves they trigger. Picking a business
 * manager or a sales org in an opened clue writes to the stored clue and, when one shares the bill
 * number, to its claim. A manager alone leaves the clue at status 2; adding the sales org moves
 * clue and claim to 3 and keeps 2 as previous status. Lookups are refused with a tip for
 * speciallogo clues. The clue-manager lookup yields records only for the administrator group.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

class ClueManageFormPluginTest {

    /**
     * Saves a claim and a clue under the same bill number, both at status 2 with the given
     * speciallogo, and returns the clue's pk.
     */
    private static long clue(String billNo, boolean special) {
        ClueFixtures.save("pmps_clueget", "billno", billNo, "cluestatus", "2", "speciallogo", special);
        return ClueFixtures.save("pmps_clue", "billno", billNo, "cluestatus", "2", "speciallogo", special,
                "custtype", "B", "custbigname", "Customer of " + billNo);
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void choosingManagerAndSaleOrgInTheClueMarksClueAndClaimAssigned() {
        long manager = ClueFixtures.save("bos_user", "number", "cmf-manager", "name", "Opportunity manager");
        long plainUser = ClueFixtures.save("bos_user", "number", "cmf-plain", "name", "Not a clue manager");
        // Only the first user gets a pmps_cluemanagerorg record, so only that user may be offered
        // as business manager.
        ClueFixtures.save("pmps_cluemanagerorg", "number", "cmf-manager", "name", "Opportunity manager",
                "managernumber", manager, "group", ClueFixtures.group("cm-sales"));
        ClueFixtures.save("bos_org", "number", "cmf-sale", "name", "Sales org", "fissale", true);
        long clue = clue("CMF-1", false);

        FormView view = ClueFixtures.openBill("pmps_clue", clue);
        List<Object> offered = pks(view.f7("businessmanager", 0));
        assertTrue(offered.contains(manager) && !offered.contains(plainUser), offered.toString());
        // f7Select saves through the plug-in: after choosing only the manager, the clue stays at 2
        // while the claim's precluestatus reads 3.
        assertTrue(view.f7Select("cmf-manager"));
        assertEquals("2", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertEquals("3", ClueFixtures.claim("CMF-1", "precluestatus"));

        // Adding the sales org completes the assignment. Clue and claim both go to 3 with 2 as
        // previous status, and the manager picked earlier is kept.
        view.f7("saleorg", 0);
        assertTrue(view.f7Select("cmf-sale"));
        assertEquals("3", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertEquals("2", ClueFixtures.text("pmps_clue", clue, "precluestatus"));
        assertEquals("cmf-manager", ClueFixtures.text("pmps_clue", clue, "businessmanager.number"));
        assertEquals("3", ClueFixtures.claim("CMF-1", "cluestatus"));
        assertEquals("2", ClueFixtures.claim("CMF-1", "precluestatus"));
    }

    @Test
    void lookupsAreRefusedForExclusiveCluesAndClueManagersForNonAdministrators() {
        FormView view = ClueFixtures.openBill("pmps_clue", clue("CMF-SPECIAL", true));
        // For a speciallogo clue the business-manager lookup comes back empty and a tip is shown.
        assertTrue(view.f7("businessmanager", 0).isEmpty());
        assertTrue(view.getShown().contains("tip: 该线索为登记人专有，无法分配。"), view.getShown().toString());

        // The administrator's own manager record must be among the clue managers offered.
        ClueFixtures.asAdministrator(admin -> assertTrue(pks(view.f7("cluemanager", 0)).contains(admin)));
        long member = ClueFixtures.save("bos_user", "number", "cmf-member", "name", "Ordinary clue manager");
        ClueFixtures.save("pmps_cluemanagerorg", "number", "cmf-member", "name", "Ordinary clue manager",
                "managernumber", member, "group", ClueFixtures.group("cm-sales"));
        // A manager of an ordinary group gets an empty clue-manager lookup and a refusal tip;
        // asUser restores the previous user afterwards.
        ClueFixtures.asUser(member, () -> {
            assertTrue(view.f7("cluemanager", 0).isEmpty());
            assertTrue(view.getShown().contains("tip: 只有超级管理员才能分配“线索管理”权限。"), view.getShown().toString());
        });
    }

    @Test
    void choosingASaleOrgOnAClueWithoutClaimUpdatesTheClue() {
        // With no claim for the bill number, choosing a sales org still stores it on the clue.
        // precluestatus becomes 3 and cluestatus stays 2.
        ClueFixtures.save("bos_org", "number", "cmf-sale-noclaim", "name", "Sales org", "fissale", true);
        long clue = ClueFixtures.save("pmps_clue", "billno", "CMF-NOCLAIM", "cluestatus", "2",
                "custtype", "B", "custbigname", "Customer without claim");

        FormView view = ClueFixtures.openBill("pmps_clue", clue);
        view.f7("saleorg", 0);
        assertTrue(view.f7Select("cmf-sale-noclaim"));
        assertEquals("cmf-sale-noclaim", ClueFixtures.text("pmps_clue", clue, "saleorg.number"));
        assertEquals("2", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertEquals("3", ClueFixtures.text("pmps_clue", clue, "precluestatus"));
    }
}
