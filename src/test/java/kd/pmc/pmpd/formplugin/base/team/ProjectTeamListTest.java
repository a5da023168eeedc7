/*
 * Tests the team bill list: team adjustment opens only for an audited bill, and the communicate
 * button starts a chat with the members. teamBill and list are shared with
 * ProjectTeamAdjustmentEditTest, which uses them to build a team and open its list.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ProjectTeamListTest {

    /** Saves a team bill with one team whose members are the pool persons given. */
    static Object teamBill(String billNo, Object project, Object... members) {
        FormView view = ProjectTeamEditTest.newTeam();
        IDataModel m = view.getModel();
        m.setValue("billno", billNo);
        m.setValue("billname", billNo + " team");
        m.setValue("pmpdproject", project);
        m.createNewEntryRow("entryentity");
        m.setValue("teamname", "Team of " + billNo, 0);
        // Clicking team row 0 makes it the current row, so the member rows created below belong to
        // that team. Member i lands on row i because the team starts with no members.
        view.<EntryGrid>getControl("entryentity").entryRowClick(0);
        for (int i = 0; i < members.length; i++) {
            m.createNewEntryRow("subentryentity");
            m.setValue("enterprisehmrespo", members[i], i);
        }
        assertTrue(view.invokeOperation("save").isSuccess());
        view.close();
        return m.getDataEntity().getPkValue();
    }

    /**
     * Opens the list of team bills, which Host.open returns as a ListView.
     */
    static ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_projectteam");
        return (ListView) Host.open(p, null);
    }

    @Test
    void onlyAnAuditedTeamIsAdjustedAndItsMembersCanBeMessaged() {
        ProjectTeamEditTest.save("bos_user", "number", "ptl-user-1", "name", "Member", "useropenid", "open-ptl-1");
        Object member = ProjectTeamEditTest.save("pmbd_enterprise_hm_res_po", "number", "ptl-user-1", "name", "Member");
        Object project = ProjectTeamEditTest.save("pmpd_project", "number", "PTL-PRJ-1", "name", "Project");
        Object team = teamBill("PTL-TEAM-1", project, member);
        ListView view = list();
        Toolbar bar = view.getControl("toolbarap");
        view.select("PTL-TEAM-1");

        // The bill is only saved and not yet audited, so the adjustment button is refused with a
        // tip.
        assertFalse(bar.itemClick("teamadjustment", "teamadjustment"));
        assertTrue(view.getShown().contains("tip: 请重新选择已审核的单据进行团队调整。"), view.getShown().toString());

        assertTrue(view.invokeOperation("submit").isSuccess());
        assertTrue(view.invokeOperation("audit").isSuccess());
        // The bill is selected again after submit and audit, before the button is clicked.
        view.select("PTL-TEAM-1");
        assertTrue(bar.itemClick("teamadjustment", "teamadjustment"));
        FormView adjustment = Host.current();
        assertEquals("pmpd_projectteam_adjm", adjustment.getEntityId());
        // The adjustment page holds the team bill's id as text.
        assertEquals(String.valueOf(team), adjustment.getModel().getValue("id"));
        adjustment.close();

        // Communicate works on the selected bill, and the chat carries the open id of the bos_user
        // whose number matches the member.
        assertTrue(bar.itemClick("teamcommunicate", "teamcommunicate"));
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("chat: createAndChat") && s.contains("openId=open-ptl-1")),
                view.getShown().toString());
    }
}
