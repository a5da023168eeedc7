/*
 * Tests that the pmps_businessfollow bill's org lookup includes the managed org from
 * ManageableOrgs and leaves out the outside one.
 */
package kd.pmc.pmps.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ProjectOrgManageTplPluginTest {

    @Test
    void templateOrgLookupOffersOnlyManageableOrgs() {
        ManageableOrgs orgs = ManageableOrgs.make("tplb");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_businessfollow");
        FormView view = Host.open(p, null);

        List<Object> offered = view.f7("org", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(orgs.managed) && !offered.contains(orgs.outside), offered.toString());
    }
}
