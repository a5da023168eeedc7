/*
 * Checks the resource-plan history Gantt list. The delete and version-type toolbar items are
 * hidden, and a bar for an unpublished plan offers only the viewResourcePlan menu. A published
 * copy gets no bar, and the work-centre row carries the cellClickGtTreeList menu. Both plans are
 * built through Workbench helpers with the same single section on the same centre.
 */
package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ResourcePlanHistoryPluginTest {

    @Test
    @SuppressWarnings("unchecked")
    void historyListOffersOnlyTheDetailOnBarsAndWorkCentreRowsAndHidesPublishedCopies() {
        Object center = Workbench.base("mpdm_workcenter_info", "HIS-WC1", "Hangar HIS1");
        // Both plans get identical section values, so only the publish status set below tells them
        // apart.
        DynamicObject plan = Workbench.plan("HIS-RP1", "C", new Object[] {center, -10, -4});
        DynamicObject published = Workbench.plan("HIS-RP1P", "C", new Object[] {center, -10, -4});
        // Marks the second plan published and saves it again, which must keep its section off the
        // history Gantt.
        published.set("pulishstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {published});

        ListView view = Workbench.open("pmpd_resourceplan_his");
        assertFalse(view.isVisible("tbldel"));
        assertFalse(view.isVisible("tblversiontype"));
        assertEquals(Collections.singletonList("viewResourcePlan"),
                Workbench.menus(Workbench.bar(view, "pageData", Workbench.section(plan, 0))));
        assertNull(Workbench.bar(view, "pageData", Workbench.section(published, 0)));
        // Gantt rows are matched by an id equal to the centre key as text; get() throws if the
        // centre has no row.
        GanttRowDataModel row = ((List<GanttRowDataModel>) Workbench.gantt(view, "pageData").get("rows")).stream()
                .filter(r -> r.getId().equals(String.valueOf(center))).findFirst().get();
        assertEquals("cellClickGtTreeList", row.getMenus().get(0).getCbNumber());
    }
}
