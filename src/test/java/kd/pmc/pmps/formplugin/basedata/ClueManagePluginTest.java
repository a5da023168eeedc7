/*
 * Tests the pmps_clue list plug-in through its toolbar. The assignorg and assignmanager items open
 * lookup lists whose returned selection is written to the clue and its claim, cooperation starts a
 * chat with the registrant, and refused clicks leave tips on the list. The tests also check which
 * clues the list shows: the administrator sees clues the others miss, another clue manager sees
 * only clues tied to them, and a user with no manager record finds the list closed. Most steps run
 * inside ClueFixtures.asAdministrator or asUser, which set the current user for the steps and
 * restore the previous one afterwards.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ClueManagePluginTest {

    /**
     * Opens the clue list as whoever is the current user at that moment, since the rows shown and
     * whether the list opens at all depend on that user.
     */
    private static ListView openClueList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmps_clue");
        return (ListView) Host.open(p, null);
    }

    private static List<String> billNos(ListView view) {
        return view.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Primary keys of the loaded rows, compared with the pks that ClueFixtures.save returns.
     */
    private static List<Object> ids(ListView view) {
        return view.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    /** A clue and its claim share the bill number. */
    private static long clue(String billNo, String status, boolean special) {
        // The claim is saved first, then the clue, both with the given status and speciallogo; the
        // clue's pk is returned.
        ClueFixtures.save("pmps_clueget", "billno", billNo, "cluestatus", status, "speciallogo", special);
        return ClueFixtures.save("pmps_clue", "billno", billNo, "cluestatus", status, "speciallogo", special,
                "custtype", "B", "custbigname", "Customer of " + billNo);
    }

    @Test
    void assigningSaleOrgThenManagerMarksClueAndClaimAssigned() {
        long clue = clue("CM-ASSIGN-1", "2", false);
        // Only the first org sets fissale, so the org lookup must list it and leave out the plant
        // org.
        long saleOrg = ClueFixtures.save("bos_org", "number", "cm-sale", "name", "Sales org", "fissale", true);
        long otherOrg = ClueFixtures.save("bos_org", "number", "cm-nosale", "name", "Plant org");
        long manager = ClueFixtures.save("bos_user", "number", "cm-manager", "name", "Opportunity manager");
        long plainUser = ClueFixtures.save("bos_user", "number", "cm-plain", "name", "Not a clue manager");
        ClueFixtures.save("pmps_cluemanagerorg", "number", "cm-manager", "name", "Opportunity manager",
                "managernumber", manager, "group", ClueFixtures.group("cm-sales"));

        ClueFixtures.asAdministrator(admin -> {
            ListView list = openClueList();
            list.select("CM-ASSIGN-1");
            Toolbar toolbar = list.getControl("toolbarap");
            // itemClick returns true here because the click is let through and the org lookup
            // opens; Host.current then hands back that lookup.
            assertTrue(toolbar.itemClick("assignorg", "assignorg"));
            ListView orgs = (ListView) Host.current();
            assertTrue(ids(orgs).contains(saleOrg) && !ids(orgs).contains(otherOrg), ids(orgs).toString());
            orgs.select("cm-sale");
            // Returning the chosen org writes it to the clue. Status stays 2 and precluestatus
            // becomes 3, the same result as picking only a sales org on the form.
            orgs.returnSelectedRows();
            assertEquals("cm-sale", ClueFixtures.text("pmps_clue", clue, "saleorg.number"));
            assertEquals("2", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
            assertEquals("3", ClueFixtures.text("pmps_clue", clue, "precluestatus"));

            // Assigning the manager after the org completes the pair. Clue and claim move to 3,
            // the claim keeps 2 as previous status, and a success message appears on the list.
            assertTrue(toolbar.itemClick("assignmanager", "assignmanager"));
            ListView users = (ListView) Host.current();
            assertTrue(ids(users).contains(manager) && !ids(users).contains(plainUser), ids(users).toString());
            users.select("cm-manager");
            users.returnSelectedRows();
            assertEquals("cm-manager", ClueFixtures.text("pmps_clue", clue, "businessmanager.number"));
            assertEquals("3", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
            assertEquals("3", ClueFixtures.claim("CM-ASSIGN-1", "cluestatus"));
            assertEquals("2", ClueFixtures.claim("CM-ASSIGN-1", "precluestatus"));
            assertTrue(list.getShown().contains("success: 操作成功。"), list.getShown().toString());
        });
    }

    @Test
    void assignmentIsRefusedWithoutSelectionForClosedCluesAndForExclusiveClues() {
        // Status 4 is the value closeoff writes in ClueGetPluginTest.
        clue("CM-CLOSED-1", "4", false);
        clue("CM-SPECIAL-1", "2", true);
        ClueFixtures.asAdministrator(admin -> {
            ListView list = openClueList();
            Toolbar toolbar = list.getControl("toolbarap");

            // Three refusals are tried in turn: an empty selection, the status-4 clue and the
            // speciallogo clue; the tips of the last two begin with the clue's bill number.
            list.select();
            assertFalse(toolbar.itemClick("assignorg", "assignorg"));
            assertTrue(list.getShown().contains("tip: 请选择要执行的数据。"), list.getShown().toString());
            list.select("CM-CLOSED-1");
            assertFalse(toolbar.itemClick("assignorg", "assignorg"));
            assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("tip: CM-CLOSED-1：分配“销售组织”")), list.getShown().toString());
            list.select("CM-SPECIAL-1");
            // assignorg is allowed for a speciallogo clue, and the lookup it opens is closed
            // unused. assignmanager is then refused for the same clue.
            assertTrue(toolbar.itemClick("assignorg", "assignorg"));
            Host.current().close();
            assertFalse(toolbar.itemClick("assignmanager", "assignmanager"));
            assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("tip: CM-SPECIAL-1：该线索为登记人专有")), list.getShown().toString());
        });
    }

    @Test
    void managerOutsideTheAdministratorsSeesOnlyTheCluesHeManages() {
        long viewer = ClueFixtures.save("bos_user", "number", "cm-viewer", "name", "Viewer");
        long record = ClueFixtures.save("pmps_cluemanagerorg", "number", "cm-viewer", "name", "Viewer",
                "managernumber", viewer, "group", ClueFixtures.group("cm-sales"));
        // The viewer is business manager of CM-VIEW-BM and, through the manager record, clue
        // manager of CM-VIEW-CM. CM-VIEW-OTHER is tied to neither, so only it must be hidden.
        ClueFixtures.save("pmps_clue", "billno", "CM-VIEW-BM", "custtype", "B", "custbigname", "x", "businessmanager", viewer);
        ClueFixtures.save("pmps_clue", "billno", "CM-VIEW-CM", "custtype", "B", "custbigname", "x", "cluemanager", record);
        ClueFixtures.save("pmps_clue", "billno", "CM-VIEW-OTHER", "custtype", "B", "custbigname", "x");

        ClueFixtures.asUser(viewer, () -> {
            List<String> shown = billNos(openClueList());
            assertTrue(shown.contains("CM-VIEW-BM") && shown.contains("CM-VIEW-CM"), shown.toString());
            assertFalse(shown.contains("CM-VIEW-OTHER"), shown.toString());
        });
        // The administrator sees the clue that was hidden from the viewer.
        ClueFixtures.asAdministrator(admin -> assertTrue(billNos(openClueList()).contains("CM-VIEW-OTHER")));
    }

    @Test
    void userWhoIsNoClueManagerCannotOpenTheList() {
        long stranger = ClueFixtures.save("bos_user", "number", "cm-stranger", "name", "Stranger");
        // A user with no pmps_cluemanagerorg record gets a list that is closed right after
        // opening, with the refusal text kept on it.
        ClueFixtures.asUser(stranger, () -> {
            ListView list = openClueList();
            assertTrue(list.isClosed());
            assertEquals("无“线索管理员”查看权，请联系管理员。", list.getRefusal());
        });
    }

    @Test
    void cooperationOpensAChatWithTheRegistrantOfOneSelectedClue() {
        // The registrant is the clue's creator and carries a useropenid, which must appear in the
        // chat call.
        long registrant = ClueFixtures.save("bos_user", "number", "cm-registrant", "name", "Registrant", "useropenid", "open-cm-1");
        ClueFixtures.save("pmps_clue", "billno", "CM-CHAT-1", "custtype", "B", "custbigname", "x", "creator", registrant);
        clue("CM-CHAT-2", "2", false);
        ClueFixtures.asAdministrator(admin -> {
            ListView list = openClueList();
            Toolbar toolbar = list.getControl("toolbarap");

            // Selecting two rows is refused with a single-row tip. Selecting only CM-CHAT-1 starts
            // createAndChat with that registrant's openId.
            list.select("CM-CHAT-1", "CM-CHAT-2");
            assertFalse(toolbar.itemClick("cooperation", "cooperation"));
            assertTrue(list.getShown().contains("tip: 只支持单行线索沟通，请重新选择数据。"), list.getShown().toString());
            list.select("CM-CHAT-1");
            assertTrue(toolbar.itemClick("cooperation", "cooperation"));
            assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("chat: createAndChat") && s.contains("openId=open-cm-1")),
                    list.getShown().toString());
        });
    }
}
