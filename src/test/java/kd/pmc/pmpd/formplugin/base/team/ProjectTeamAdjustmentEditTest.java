/*
 * Tests the team adjustment page reached from the team list for an audited team. Each test saves
 * pool persons and a project through ProjectTeamEditTest.save and builds a team bill through
 * ProjectTeamListTest.teamBill. It then submits and audits the bill from the list and opens the
 * adjustment page with adjust. The first test moves people in and out and checks the saved team
 * bill and each person's team entries. The second checks that a second page on the same team
 * cannot save while the first is open.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ProjectTeamAdjustmentEditTest {

    /**
     * Returns the index of the first row whose referenced field id equals pk, or -1 when no row
     * matches. pk has to be a Long, or equals never matches the value getLong returns.
     */
    private static int row(IDataModel m, String entry, String field, Object pk) {
        DynamicObjectCollection rows = m.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (pk.equals(rows.get(i).getLong(field + ".id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The toolbar click must succeed and open the adjustment page, which makes Host.current() the
     * page returned; the list used for the click is not closed.
     */
    private static FormView adjust(String billNo) {
        ListView list = ProjectTeamListTest.list();
        list.select(billNo);
        assertTrue(list.<Toolbar>getControl("toolbarap").itemClick("teamadjustment", "teamadjustment"), list.getShown().toString());
        return Host.current();
    }

    @Test
    void movedPeopleJoinOrLeaveTheTeamOnSave() {
        Object leaving = ProjectTeamEditTest.save("pmbd_enterprise_hm_res_po", "number", "pta-1", "name", "Leaving");
        Object joining = ProjectTeamEditTest.save("pmbd_enterprise_hm_res_po", "number", "pta-2", "name", "Joining");
        Object project = ProjectTeamEditTest.save("pmpd_project", "number", "PTA-PRJ-1", "name", "Project");
        Object team = ProjectTeamListTest.teamBill("PTA-TEAM-1", project, leaving);
        ListView list = ProjectTeamListTest.list();
        list.select("PTA-TEAM-1");
        // The bill is submitted and then audited, in that order, before the adjustment button will
        // accept it.
        list.invokeOperation("submit");
        list.invokeOperation("audit");

        FormView view = adjust("PTA-TEAM-1");
        IDataModel m = view.getModel();
        // The current member, leaving, sits at row 0 of the in-team entry, while joining must be
        // looked up in the pool entry.
        assertEquals(0, row(m, "addentryentity", "addname", leaving));
        int free = row(m, "entryentity", "enterprisehmrespo", joining);
        // Running addnode on the selected pool row moves joining into the team. Running delnode on
        // row 0 of the team entry takes leaving out and puts it back in the pool, as checked next.
        view.<EntryGrid>getControl("entryentity").selectRows(new int[] {free}, free);
        assertTrue(view.invokeOperation("addnode").isSuccess());
        view.<EntryGrid>getControl("addentryentity").selectRows(new int[] {0}, 0);
        assertTrue(view.invokeOperation("delnode").isSuccess());
        assertTrue(row(m, "entryentity", "enterprisehmrespo", leaving) >= 0);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());

        DynamicObjectCollection members = BusinessDataServiceHelper.loadSingle(team, "pmpd_projectteam")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity");
        List<String> states = members.stream().map(r -> r.getLong("enterprisehmrespo.id") + ":" + r.getString("memberstatus"))
                .collect(Collectors.toList());
        // After save, leaving stays on the team with status B and a leave date, and joining is
        // added with status A. The person records then show one team entry for joining, pointing
        // at this team, and none for leaving.
        assertTrue(states.contains(leaving + ":B") && states.contains(joining + ":A"), states.toString());
        assertNotNull(members.stream().filter(r -> "B".equals(r.getString("memberstatus"))).findFirst().get().getDate("leaveteamdata"));
        DynamicObjectCollection joined = BusinessDataServiceHelper.loadSingle(joining, "pmbd_enterprise_hm_res_po")
                .getDynamicObjectCollection("projectteamentry");
        assertEquals(1, joined.size());
        assertEquals(team, joined.get(0).getLong("projectteam.id"));
        assertTrue(BusinessDataServiceHelper.loadSingle(leaving, "pmbd_enterprise_hm_res_po")
                .getDynamicObjectCollection("projectteamentry").isEmpty());
    }

    @Test
    void aSecondPageCannotSaveWhileTheTeamIsLocked() {
        Object person = ProjectTeamEditTest.save("pmbd_enterprise_hm_res_po", "number", "pta-3", "name", "Person");
        Object project = ProjectTeamEditTest.save("pmpd_project", "number", "PTA-PRJ-2", "name", "Project");
        ProjectTeamListTest.teamBill("PTA-TEAM-2", project, person);
        ListView list = ProjectTeamListTest.list();
        list.select("PTA-TEAM-2");
        list.invokeOperation("submit");
        list.invokeOperation("audit");

        FormView first = adjust("PTA-TEAM-2");
        FormView second = adjust("PTA-TEAM-2");
        // With the first page still open, the second page has bar_save disabled and shows the lock
        // tip.
        assertEquals(Boolean.FALSE, second.isEnabled("bar_save"));
        assertTrue(second.getShown().contains("tip: 用户正在调整该单据，请稍后再试。"), second.getShown().toString());
        // Both pages are closed, and then a third page leaves bar_save alone: isEnabled gives
        // null, meaning no enable state was set, rather than FALSE.
        second.close();
        first.close();

        FormView third = adjust("PTA-TEAM-2");
        assertEquals(null, third.isEnabled("bar_save"));
        third.close();
    }
}
