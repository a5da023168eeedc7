/*
 * Checks the organization and customer rules on a new opportunity bill. The org lookup is limited
 * to organizations the user is permitted on under the ProjectManageSchemeDefault view, and the
 * saleorg lookup to organizations flagged fissale. The customer fields follow the chosen customer
 * and custtype.
 */
package kd.pmc.pmps.formplugin.businessmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessManageProjLogicCtrlEditTest {

    @Test
    void organizationLookupsAndCustomerFieldsFollowTheSharedRules() {
        Object managed = PmpsRecords.org("Managed");
        Object outside = PmpsRecords.org("Outside");
        // sales has fissale set but no structure or permission entry, so it should appear in the
        // sale-organization lookup only.
        Object sales = PmpsRecords.store("bos_org", "number", PmpsRecords.unique("org"), "name", "Sales", "fissale", true).getPkValue();
        Object view = PmpsRecords.store("bos_org_view", "number", "ProjectManageSchemeDefault", "name", "Project scheme").getPkValue();
        PmpsRecords.store("bos_org_structure", "org", managed, "view", view);
        PmpsRecords.store("perm_userperm", "user", RequestContext.get().getCurrUserId(), "org", managed);
        Object customer = PmpsRecords.store("bd_customer", "number", PmpsRecords.unique("cust"), "name", "ACME").getPkValue();

        FormView bill = PmpsRecords.newBill("pmps_bismanage");

        List<Object> orgs = bill.f7("org", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(orgs.contains(managed) && !orgs.contains(outside), orgs.toString());
        List<Object> saleOrgs = bill.f7("saleorg", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(saleOrgs.contains(sales) && !saleOrgs.contains(managed), saleOrgs.toString());

        bill.getModel().setValue("custname", customer);
        // Choosing a customer copies its name into custbigname. Setting custtype to "B" then hides
        // the custname lookup and keeps custbigname shown.
        assertEquals("ACME", bill.getModel().getValue("custbigname"));
        bill.getModel().setValue("custtype", "B");
        assertFalse(bill.isVisible("custname"));
        assertTrue(bill.isVisible("custbigname"));
    }
}
