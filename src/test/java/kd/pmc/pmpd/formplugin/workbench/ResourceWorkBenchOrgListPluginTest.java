/*
 * Checks the workbench list's organization filter and gantt display settings, and the per-resource
 * plan counts in the gantt summary. The org helper saves an organization together with an
 * org-structure row that puts it into a given view scheme and flags whether it is a control unit.
 * The filter test relies on those rows to separate the organizations the filter offers from the
 * others.
 */
package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ResourceWorkBenchOrgListPluginTest {

    /**
     * Saves an organization numbered and named by number, then its structure row in the given view
     * with the control-unit flag; returns the organization's pk.
     */
    private static Object org(String number, Object view, boolean ctrlUnit) {
        Object org = Workbench.base("bos_org", number, number);
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("number", number);
        structure.set("org", org);
        structure.set("view", view);
        structure.set("isctrlunit", ctrlUnit);
        SaveServiceHelper.save(new DynamicObject[] {structure});
        return org;
    }

    @Test
    void mainOrgFilterIsOneRequiredControlUnitAndTheGanttShowsRowCheckBoxes() {
        // Both organizations are placed in a view scheme numbered ProjectManageSchemeDefault.
        Object scheme = Workbench.base("bos_org_view", "ProjectManageSchemeDefault", "Project scheme");
        Object unit = org("WBORG-UNIT", scheme, true);
        Object plain = org("WBORG-PLAIN", scheme, false);

        ListView view = Workbench.open("pmpd_resourceplan_wb");
        // The org.name filter column must be required and allow only one choice.
        CommonFilterColumn column = (CommonFilterColumn) view.<FilterContainer>getControl("filtercontainerap").getColumn("org.name");
        assertTrue(column.isMustInput());
        assertFalse(column.isMulti());
        // The offered combo values are organization pks as text; only the control unit may appear.
        List<String> offered = column.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
        assertTrue(offered.contains(String.valueOf(unit)), offered.toString());
        assertFalse(offered.contains(String.valueOf(plain)), offered.toString());
        // The F7 lookup for the same field applies the same restriction, compared here by pk.
        List<Object> lookup = view.filterF7("org.name").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(lookup.contains(unit));
        assertFalse(lookup.contains(plain));

        // The gantt control metadata shows row check boxes and no weekend background.
        GanttPageShowModel show = (GanttPageShowModel) view.getControlMetadata("ganttap").get("pageShowSet");
        assertEquals(Boolean.TRUE, show.getIsRowCheckBoxShow());
        assertEquals(Boolean.FALSE, show.getWeekedBgShow());
    }

    @Test
    void theGanttSummaryCountsThePlansOnEachResource() {
        Object busy = Workbench.base("mpdm_workcenter_info", "WBORG-WC1", "Hangar WBORG1");
        Object free = Workbench.base("mpdm_workcenter_info", "WBORG-WC2", "Hangar WBORG2");
        // busy carries three sections spread over two plans, two of them on the first plan; the
        // summary counts plans, so it expects 2 and not 3.
        Workbench.plan("WBORG-RP1", "A", new Object[] {busy, 1, 3}, new Object[] {busy, 4, 6});
        Workbench.plan("WBORG-RP2", "A", new Object[] {busy, 8, 9});

        Map<?, ?> summary = (Map<?, ?>) Workbench.gantt(Workbench.open("pmpd_resourceplan_wb"), "pageData").get("summaryData");
        assertEquals(2, summary.get(String.valueOf(busy)));
        // A resource with no plans still has an entry, with the value 0.
        assertEquals(0, summary.get(String.valueOf(free)));
    }
}
