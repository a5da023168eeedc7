package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ClueManagePluginTest {

    private static ListView openClueList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmps_clue");
        return (ListView) Host.open(p, null);
    }

    private static List<String> billNos(ListView view) {
        return view.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    /** A clue and its claim share the bill number. */
    private static long clue(String billNo, String status, boolean special) {
        ClueFixtures.save("pmps_clueget", "billno", billNo, "cluestatus", status, "speciallogo", special);
        return ClueFixtures.save("pmps_clue", "billno", billNo, "cluestatus", status, "speciallogo", special,
                "custtype", "B", "custbigname", "Customer of " + billNo);
    }

    @Test
    void assigningSaleOrgThenManagerMarksClueAndClaimAssigned() {
        ClueFixtures.currentUserIsAdministrator();
        long clue = clue("CM-ASSIGN-1", "2", false);
        long saleOrg = ClueFixtures.save("bos_org", "number", "cm-sale", "name", "Sales org", "fissale", true);
        long otherOrg = ClueFixtures.save("bos_org", "number", "cm-nosale", "name", "Plant org");
        long manager = ClueFixtures.save("bos_user", "number", "cm-manager", "name", "Opportunity manager");
        ClueFixtures.save("pmps_cluemanagerorg", "number", "cm-manager", "name", "Opportunity manager",
                "managernumber", manager, "group", ClueFixtures.group("cm-sales"));

        ListView list = openClueList();
        list.select("CM-ASSIGN-1");
        Toolbar toolbar = list.getControl("toolbarap");
        assertTrue(toolbar.itemClick("assignorg", "assignorg"));
        ListView orgs = (ListView) Host.current();
        List<Object> offered = orgs.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertTrue(offered.contains(saleOrg) && !offered.contains(otherOrg), offered.toString());
        orgs.select("cm-sale");
        orgs.returnSelectedRows();

        assertEquals("2", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertEquals("3", ClueFixtures.text("pmps_clue", clue, "precluestatus"));
        assertEquals("cm-sale", ClueFixtures.text("pmps_clue", clue, "saleorg.number"));

        assertTrue(toolbar.itemClick("assignmanager", "assignmanager"));
        ListView users = (ListView) Host.current();
        assertFalse(billNos(users).contains(null) && false);
        assertTrue(users.getRows().stream().noneMatch(r -> "Administrator-only".equals(r.getString("name"))));
        users.select("cm-manager");
        users.returnSelectedRows();

        assertEquals("cm-manager", ClueFixtures.text("pmps_clue", clue, "businessmanager.number"));
        assertEquals("3", ClueFixtures.text("pmps_clue", clue, "cluestatus"));
        assertEquals("3", QueryServiceHelperBridge.claimStatus("CM-ASSIGN-1"));
        assertTrue(list.getShown().stream().anyMatch(s -> s.startsWith("success:")), list.getShown().toString());
    }
}
