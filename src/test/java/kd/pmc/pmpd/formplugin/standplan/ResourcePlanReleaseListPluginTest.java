/*
 * Checks the release actions of the pmpd_resourceplan_wb list against the current user's
 * permissions. With a saved perm_userperm grant for release on pmpd_resourceplan in the current
 * org, release succeeds and opens the pmpd_resourcerelease list with opKey and orgId parameters.
 * When switched to a new user with no grant, viewrelease fails with an error naming the missing
 * permission and opens nothing.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ResourcePlanReleaseListPluginTest {

    private static ListView planList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_resourceplan_wb");
        return (ListView) Host.open(p, null);
    }

    @Test
    void releaseOpensTheReleaseListOfTheProjectOrganization() {
        Host.boot();
        // Grants the current user the release item on pmpd_resourceplan for the current org;
        // without this grant the operation is refused, as the second test shows.
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        grant.set("user", RequestContext.get().getCurrUserId());
        grant.set("org", RequestContext.get().getOrgId());
        grant.set("app", "pmpd");
        grant.set("entity", "pmpd_resourceplan");
        grant.set("permitem", "release");
        SaveServiceHelper.save(new DynamicObject[] {grant});
        ListView list = planList();

        assertTrue(list.invokeOperation("release").isSuccess(), list.getShown().toString());

        FormView release = Host.current();
        assertEquals("pmpd_resourcerelease", ((ListShowParameter) release.getFormShowParameter()).getBillFormId());
        assertEquals("release", release.getFormShowParameter().getCustomParam("opKey"));
        // The cast selects the Object overload, so the boxed org id is compared by equals with the
        // parameter.
        assertEquals((Object) RequestContext.get().getOrgId(), release.getFormShowParameter().getCustomParam("orgId"));
    }

    @Test
    void releaseWithoutThePermissionIsRefused() {
        Host.boot();
        long me = RequestContext.get().getCurrUserId();
        DynamicObject outsider = BusinessDataServiceHelper.newDynamicObject("bos_user");
        outsider.set("number", "RPRL-OUTSIDER");
        outsider.set("name", "Outsider");
        SaveServiceHelper.save(new DynamicObject[] {outsider});
        // The new user has no perm_userperm rows. The original id is restored in finally so later
        // tests run as the booted user even if an assertion fails.
        RequestContext.get().setCurrUserId((Long) outsider.getPkValue());
        try {
            ListView list = planList();
            assertFalse(list.invokeOperation("viewrelease").isSuccess());
            assertTrue(list.getShown().contains("error: 无\"检修主资源计划\"的\"查看发布\"权限，请联系管理员。"), list.getShown().toString());
            // No "opened:" entry means the refusal stopped the release list from opening.
            assertTrue(list.getShown().stream().noneMatch(s -> s.startsWith("opened:")), list.getShown().toString());
        } finally {
            RequestContext.get().setCurrUserId(me);
        }
    }
}
