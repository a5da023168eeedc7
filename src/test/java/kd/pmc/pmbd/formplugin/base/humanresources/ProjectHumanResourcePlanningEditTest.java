/*
 * Drives the project human resource planning bill through the Host harness: helper saves create a
 * role, a person and a user, then each test adds rows, clicks rows, invokes operations and reads
 * back values, control states and shown tips. The tests check that adding people respects the
 * required count and the clicked role, that submit needs every person row filled and then locks
 * editing, that the required count cannot drop below the assigned rows, and that a role
 * administrator may add people only on his own rows.
 */
package kd.pmc.pmbd.formplugin.base.humanresources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class ProjectHumanResourcePlanningEditTest {

    /**
     * Saves a basedata record through its form and returns its key; if the save fails, the calling
     * test fails.
     */
    static Object save(String form, String number, String name) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(form);
        FormView view = Host.open(p, null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", name);
        assertTrue(view.invokeOperation("save").isSuccess());
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmbd_project_hm_res_pl1");
        p.setPkId(pk);
        // A null key opens a new bill; any other key opens that saved bill for editing.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return Host.open(p, null);
    }

    @Test
    void assignsPeopleToTheClickedRoleAndLocksThemOnSubmit() {
        Object role = save("pmbd_projectrole", "HRP-ROLE-1", "Engineer");
        Object person = save("pmbd_enterprise_hm_res_po", "HRP-P1", "Person 1");
        FormView view = open(null);
        IDataModel m = view.getModel();
        m.createNewEntryRow("entryentity");
        m.setValue("role", role, 0);
        m.setValue("requirementnumber", 1, 0);
        // Clicking the row picks the role that newentrypeople adds people to.
        view.<EntryGrid>getControl("entryentity").entryRowClick(0);
        assertTrue(view.invokeOperation("newentrypeople").isSuccess());
        assertEquals(1, m.getEntryRowCount("subentryentity"));

        // The new person row copies the role's name and records the current user as distribution
        // person.
        assertEquals("Engineer", m.getValue("rolename", 0));
        assertEquals(RequestContext.get().getCurrUserId(), ((DynamicObject) m.getValue("distributionperson", 0)).getLong("id"));
        // A second add would exceed the requirement of 1 and is refused with a tip.
        assertFalse(view.invokeOperation("newentrypeople").isSuccess());
        assertTrue(view.getShown().contains("tip: 分配人员数量不得超过需求人数。"), view.getShown().toString());
        // Submit fails while the person row has no person, and the tip names the role and row.
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("tip: 角色“Engineer”第1行")), view.getShown().toString());

        m.setValue("enterprisehmrespo", person, 0);
        assertTrue(view.invokeOperation("submit").isSuccess());
        // After submit the status is "B", and both adding people and editing the person cell are
        // disabled.
        assertEquals("B", m.getValue("billstatus"));
        assertEquals(Boolean.FALSE, view.isEnabled("newentrypeople"));
        assertEquals(Boolean.FALSE, view.isEnabled("enterprisehmrespo#0"));

        assertTrue(view.invokeOperation("unsubmit").isSuccess());
        // Read from the database rather than the model, to confirm that unsubmit stored status
        // "A".
        assertEquals("A", BusinessDataServiceHelper.loadSingle(m.getDataEntity().getPkValue(), "pmbd_project_hm_res_pl1").getString("billstatus"));
        assertEquals(Boolean.TRUE, view.isEnabled("newentrypeople"));
    }

    @Test
    void requirementCannotDropBelowTheAssignedPeople() {
        FormView view = open(null);
        IDataModel m = view.getModel();
        m.createNewEntryRow("entryentity");
        m.setValue("requirementnumber", 2, 0);
        view.<EntryGrid>getControl("entryentity").entryRowClick(0);
        m.batchCreateNewEntryRow("subentryentity", 2);

        // Clearing the required count of 2 while two people are assigned is reverted, and a tip is
        // shown.
        m.setValue("requirementnumber", null, 0);

        assertEquals(2, m.getValue("requirementnumber", 0));
        assertTrue(view.getShown().contains("tip: 请先删除分录后再修改需求人数，需求人数不可小于分配人数。"), view.getShown().toString());
    }

    @Test
    void aRoleAdministratorMayOnlyAssignPeopleToTheRolesHeAdministers() {
        Object other = save("bos_user", "hrp-roleadmin", "Role admin");
        FormView view = open(null);
        IDataModel m = view.getModel();
        m.batchCreateNewEntryRow("entryentity", 2);
        // Only the second row names the other user as role administrator.
        m.setValue("roleadministrators", new Object[] {other}, 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = m.getDataEntity().getPkValue();

        long me = RequestContext.get().getCurrUserId();
        // Runs as that user; the finally block restores the original user for later tests.
        RequestContext.get().setCurrUserId(((Long) other).longValue());
        try {
            FormView edit = open(pk);
            assertEquals(Boolean.FALSE, edit.isVisible("bar_submit"));
            assertEquals(Boolean.FALSE, edit.isEnabled("administrators"));
            assertEquals(Boolean.FALSE, edit.isEnabled("newentrypeople"));
            assertNull(edit.isEnabled("bar_save"));

            // Adding people follows the clicked row: enabled on row 1, which he administers, and
            // disabled on row 0.
            edit.<EntryGrid>getControl("entryentity").entryRowClick(1);
            assertEquals(Boolean.TRUE, edit.isEnabled("newentrypeople"));
            edit.<EntryGrid>getControl("entryentity").entryRowClick(0);
            assertEquals(Boolean.FALSE, edit.isEnabled("newentrypeople"));
        } finally {
            RequestContext.get().setCurrUserId(me);
        }
    }
}
