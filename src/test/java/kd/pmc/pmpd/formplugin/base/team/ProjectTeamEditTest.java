/*
 * Tests the project team bill page. It checks the order in which a project, a team row and a
 * person row can be added, which persons are offered for a new member row, the chat link on a
 * member row, and the confirmation asked before the project changes. save and newTeam are shared
 * with the other team tests in this package.
 */
package kd.pmc.pmpd.formplugin.base.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ProjectTeamEditTest {

    /**
     * Opens a base-data page for form and sets alternating field name and value pairs. It asserts
     * that the save succeeded, closes the page and returns the saved primary key, which the model
     * still gives after close.
     */
    static Object save(String form, String... fieldValues) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue(fieldValues[i], fieldValues[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    /**
     * Opens an empty team bill page and leaves it open for the caller to fill and close.
     */
    static FormView newTeam() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_projectteam");
        return Host.open(p, null);
    }

    @Test
    void membersJoinASelectedTeamOnceAndCanBeMessaged() {
        // This bos_user has the same number as the pool person member, and its useropenid is the
        // openId expected in the chat message at the end.
        save("bos_user", "number", "pte-user-1", "name", "Member 1", "useropenid", "open-pte-1");
        Object member = save("pmbd_enterprise_hm_res_po", "number", "pte-user-1", "name", "Member 1");
        Object other = save("pmbd_enterprise_hm_res_po", "number", "pte-user-2", "name", "Member 2");
        Object project = save("pmpd_project", "number", "PTE-PRJ-1", "name", "Project 1");
        FormView view = newTeam();
        IDataModel m = view.getModel();

        // Adding a team fails until a project is chosen, and adding a person fails until a team
        // row has been clicked.
        assertFalse(view.invokeOperation("newentry").isSuccess());
        assertTrue(view.getShown().contains("tip: 请先选择项目，再新增团队信息。"), view.getShown().toString());
        m.setValue("pmpdproject", project);
        assertTrue(view.invokeOperation("newentry").isSuccess());
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertFalse(view.invokeOperation("newentrypeople").isSuccess());
        assertTrue(view.getShown().contains("tip: 请选中一行“团队信息”。"));
        view.<EntryGrid>getControl("entryentity").entryRowClick(0);
        assertTrue(view.invokeOperation("newentrypeople").isSuccess());
        // The first person row of a team is marked as the main member.
        assertEquals(Boolean.TRUE, m.getValue("ismain", 0));
        m.setValue("enterprisehmrespo", member, 0);
        assertTrue(view.invokeOperation("newentrypeople").isSuccess());

        // The lookup for person row 1 leaves out member, who is already on row 0 of this team, but
        // still offers other.
        List<Object> offered = view.f7("enterprisehmrespo", 1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertFalse(offered.contains(member), offered.toString());
        assertTrue(offered.contains(other), offered.toString());

        // Clicking communicate on row 0 must produce a chat message that carries the open id saved
        // on the matching bos_user.
        view.<EntryGrid>getControl("subentryentity").hyperLinkClick("communicate", 0);
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("chat: createAndChat") && s.contains("openId=open-pte-1")),
                view.getShown().toString());
    }

    @Test
    void switchingTheProjectAsksFirstAndOnlyYesClearsTheTeams() {
        Object first = save("pmpd_project", "number", "PTE-PRJ-2", "name", "Project 2");
        Object second = save("pmpd_project", "number", "PTE-PRJ-3", "name", "Project 3");
        FormView view = newTeam();
        IDataModel m = view.getModel();
        m.setValue("pmpdproject", first);
        m.createNewEntryRow("entryentity");

        // Changing the project while a team row exists asks for confirmation first. Answering No
        // restores the first project and keeps the row, and the question is shown only once.
        m.setValue("pmpdproject", second);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(first, ((DynamicObject) m.getValue("pmpdproject")).getPkValue());
        assertEquals(1, view.getShown().stream().filter(s -> s.startsWith("confirm: 切换项目将清空团队信息")).count());
        assertEquals(1, m.getEntryRowCount("entryentity"));

        // Answering Yes to the same change keeps the second project and clears all team rows.
        m.setValue("pmpdproject", second);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(second, ((DynamicObject) m.getValue("pmpdproject")).getPkValue());
        assertEquals(0, m.getEntryRowCount("entryentity"));
    }
}
