/*
 * Opens a pmpd_predictrule bill and checks its projectorg lookup. The lookup must offer the
 * organization that ManageableOrgs records as managed and must not offer the one it records as
 * outside.
 */
package kd.pmc.pmpd.formplugin.base.predict;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmps.formplugin.tpl.ManageableOrgs;

class ProjectOrgPluginTest {

    @Test
    void predictRuleProjectOrgLookupOffersOnlyManageableOrgs() {
        ManageableOrgs orgs = ManageableOrgs.make("prd");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_predictrule");
        FormView view = Host.open(p, null);

        // Lookup row 0 is queried, and the pks of the offered rows are compared with orgs.managed
        // and orgs.outside.
        List<Object> offered = view.f7("projectorg", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(orgs.managed) && !offered.contains(orgs.outside), offered.toString());
    }
}
