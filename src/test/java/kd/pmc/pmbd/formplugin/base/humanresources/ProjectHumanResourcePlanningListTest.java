/*
 * Checks the list's distribution button. A user who does not manage the selected bill is refused
 * with a tip, a click with nothing selected is refused, and the user who created the bill opens it
 * in distribution mode, with submit hidden and adding people enabled.
 */
package kd.pmc.pmbd.formplugin.base.humanresources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ProjectHumanResourcePlanningListTest {

    private static ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmbd_project_hm_res_pl1");
        return (ListView) Host.open(p, null);
    }

    @Test
    void distributionOpensTheBillForItsManagersOnly() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmbd_project_hm_res_pl1");
        FormView bill = Host.open(p, null);
        // The bill number is how both lists select this bill.
        bill.getModel().setValue("billno", "HRP-DIST-1");
        bill.getModel().createNewEntryRow("entryentity");
        assertTrue(bill.invokeOperation("save").isSuccess());
        bill.close();
        Object outsider = ProjectHumanResourcePlanningEditTest.save("bos_user", "hrp-outsider", "Outsider");

        long me = RequestContext.get().getCurrUserId();
        String myName = RequestContext.get().getUserName();
        // Both the id and the user name are switched because the refusal tip names the user; the
        // finally block restores them.
        RequestContext.get().setCurrUserId((Long) outsider);
        RequestContext.get().setUserName("Outsider");
        try {
            ListView refused = list();
            refused.select("HRP-DIST-1");
            assertFalse(refused.<Toolbar>getControl("toolbarap").itemClick("distribution", "distribution"));
            assertTrue(refused.getShown().contains("tip: 用户【Outsider】不是负责人,不允许分配。"), refused.getShown().toString());
        } finally {
            RequestContext.get().setCurrUserId(me);
            RequestContext.get().setUserName(myName);
        }

        ListView view = list();
        // Clicking with nothing selected fails before any bill is opened.
        assertFalse(view.<Toolbar>getControl("toolbarap").itemClick("distribution", "distribution"));
        assertTrue(view.getShown().contains("tip: 请选择要执行的数据。"));
        view.select("HRP-DIST-1");
        // As the creating user the click succeeds, and the opened bill becomes the current host
        // view.
        assertTrue(view.<Toolbar>getControl("toolbarap").itemClick("distribution", "distribution"));
        FormView opened = Host.current();
        assertEquals("pmbd_project_hm_res_pl1", opened.getEntityId());
        // The page cache marks the opened bill as being in distribution mode.
        assertEquals("distribution", opened.getPageCache().get("distribution"));
        assertEquals(Boolean.FALSE, opened.isVisible("bar_submit"));
        assertEquals(Boolean.TRUE, opened.isEnabled("newentrypeople"));
        opened.close();
        // Opening the bill leaves the list open.
        assertFalse(view.isClosed());
    }
}
