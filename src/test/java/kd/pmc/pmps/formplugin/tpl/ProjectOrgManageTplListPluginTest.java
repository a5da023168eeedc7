/*
 * Tests the pmps_businessfollow list's org.name filter. Its combo items and its lookup include the
 * managed org from ManageableOrgs but not the outside one. The default value is set only when the
 * current org is itself among the items.
 */
package kd.pmc.pmps.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ProjectOrgManageTplListPluginTest {

    @Test
    void orgFilterAndItsLookupKeepOnlyManageableOrgs() {
        ManageableOrgs orgs = ManageableOrgs.make("tpll");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmps_businessfollow");
        ListView view = (ListView) Host.open(p, null);

        FilterContainer filters = view.getControl("filtercontainerap");
        CommonFilterColumn org = (CommonFilterColumn) filters.getColumn("org.name");
        // Combo item values are org ids as strings, so the ids are compared through
        // String.valueOf.
        List<String> items = org.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
        assertTrue(items.contains(String.valueOf(orgs.managed)) && !items.contains(String.valueOf(orgs.outside)), items.toString());
        // The current organization stays the default only when it may be managed.
        String current = String.valueOf(RequestContext.get().getOrgId());
        // For example, if the current org id is among the items the default is exactly [that id],
        // otherwise it is empty.
        assertEquals(items.contains(current) ? Collections.singletonList(current) : Collections.emptyList(), org.getDefaultValues());

        // The filter's own lookup applies the same restriction and returns org records by pk.
        List<Object> offered = view.filterF7("org.name").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(orgs.managed) && !offered.contains(orgs.outside), offered.toString());
    }
}
