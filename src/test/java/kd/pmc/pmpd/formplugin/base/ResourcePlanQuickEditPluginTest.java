/*
 * Drives the quick-definition button of the resource plan list and checks the form it opens. The
 * checks cover its default bill number, its hidden customer column and its organization, a first
 * save rejected for the missing approach time and a second save accepted, the two gantt log rows
 * those attempts leave, and an organization lookup limited to the user's permission records.
 * openQuick runs QuickDefinition.grantAndMap before each click, so the grant, the gantt source and
 * its mapping exist first. The first test switches the approach-time requirement on and, in its
 * finally block, off again, so later forms in the run are not held to it.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanQuickEditPluginTest {

    /**
     * The grant and mapping are set up before the click, and the form opened by the "fastdefined"
     * item is then taken from Host.current().
     */
    private static FormView openQuick(ListView list) {
        QuickDefinition.grantAndMap();
        list.<Toolbar>getControl("toolbarap").itemClick("fastdefined", "fastdefined");
        return Host.current();
    }

    @Test
    void quickDefinitionFollowsTheGanttSourceAndLogsEachSave() {
        // A null versionId opens the list with no version, which lets the button open the quick
        // form instead of showing the deleted-version error.
        ListView list = ResourcePlanQuickPluginTest.planList(null);
        QuickDefinition.requireApproachTime(true);
        // The finally block resets the requirement even when an assertion fails, because the
        // setting lives on the shared gantt source.
        try {
            quickDefinitionOf(list);
        } finally {
            QuickDefinition.requireApproachTime(false);
            openQuick(list).close();
        }
    }

    private static void quickDefinitionOf(ListView list) {
        FormView quick = openQuick(list);
        // The new plan's bill number starts with RESOURCEPLAN, and the same number is later used
        // to find its logs and its list row.
        String billNo = (String) quick.getModel().getValue("billno");
        assertTrue(billNo.startsWith("RESOURCEPLAN"), billNo);
        // The customer column is hidden because the source that grantAndMap saved marks customer
        // with hidecol.
        assertEquals(Boolean.FALSE, quick.isVisible("customer"));
        assertEquals(RequestContext.get().getOrgId(), quick.getModel().getDataEntity().getLong("org_id"));

        // While the approach time is required and still empty, save fails and the form stays open.
        assertFalse(quick.invokeOperation("save").isSuccess());
        assertFalse(quick.isClosed());
        quick.getModel().setValue("estiapproachtime", "2031-01-05 08:00:00");
        // After the time is filled in, save succeeds and closes the form; if it does not, the
        // form's shown messages explain why.
        assertTrue(quick.invokeOperation("save").isSuccess(), quick.getShown().toString());
        assertTrue(quick.isClosed());

        // Both save attempts write an mpdm_gantt_log row under the bill number: first the failure,
        // with result "0" and the fill-in message as its cause, and then the successful save,
        // numbered "fastdefined".
        DynamicObjectCollection logs = QueryServiceHelper.query("mpdm_gantt_log", "result,failcause,number",
                new QFilter[] {new QFilter("billno", "=", billNo)});
        assertEquals(2, logs.size());
        assertEquals("0", logs.get(0).getString("result"));
        assertTrue(logs.get(0).getString("failcause").contains("Please fill in"), logs.get(0).getString("failcause"));
        assertEquals("fastdefined", logs.get(1).getString("number"));
        // The saved plan must also appear among the rows of the parent list.
        List<String> listed = list.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(listed.contains(billNo), listed.toString());
    }

    @Test
    void organizationLookupOffersOnlyPermittedOrganizations() {
        Host.boot();
        // Of two new organizations, only the second is granted to the current user, with the same
        // app, entity and permission item that grantAndMap uses.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bos_org");
        other.set("number", "RPQ-ORG-OTHER");
        other.set("name", "Not permitted");
        DynamicObject granted = BusinessDataServiceHelper.newDynamicObject("bos_org");
        granted.set("number", "RPQ-ORG-GRANTED");
        granted.set("name", "Permitted");
        SaveServiceHelper.save(new DynamicObject[] {other, granted});
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        grant.set("user", RequestContext.get().getCurrUserId());
        grant.set("org", granted.getPkValue());
        grant.set("app", "pmpd");
        grant.set("entity", "pmpd_resourceplan");
        grant.set("permitem", "47156aff000000ac");
        SaveServiceHelper.save(new DynamicObject[] {grant});

        FormView quick = openQuick(ResourcePlanQuickPluginTest.planList(null));
        List<Object> offered = quick.f7("org", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());

        // The lookup must offer the granted organization and leave out the other one.
        assertTrue(offered.contains(granted.getPkValue()), offered.toString());
        assertFalse(offered.contains(other.getPkValue()), offered.toString());
    }

    @Test
    void organizationLookupOffersNoneToAUserWithoutPermittedOrganizations() {
        // The form is opened as the real user, and only then is the current user switched to a new
        // user who has no perm_userperm rows.
        FormView quick = openQuick(ResourcePlanQuickPluginTest.planList(null));
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "rpq-no-perm");
        user.set("name", "No permission");
        SaveServiceHelper.save(new DynamicObject[] {user});
        long me = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(user.getLong("id"));
        try {
            assertTrue(quick.f7("org", -1).isEmpty());
        } finally {
            // The original user id is restored before the form closes, so later tests run as that
            // user.
            RequestContext.get().setCurrUserId(me);
            quick.close();
        }
    }
}
