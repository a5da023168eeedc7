package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class ResourcePlanHistoryPluginTest {

    @Test
    @SuppressWarnings("unchecked")
    void historyListOffersOnlyTheDetailOnBarsAndWorkCentreRows() {
        Object center = Workbench.base("mpdm_workcenter_info", "HIS-WC1", "Hangar HIS1");
        DynamicObject plan = Workbench.plan("HIS-RP1", "C", new Object[] {center, -10, -4});

        ListView view = Workbench.open("pmpd_resourceplan_his");
        assertFalse(view.isVisible("tbldel"));
        assertFalse(view.isVisible("tblversiontype"));
        assertEquals(Collections.singletonList("viewResourcePlan"),
                Workbench.menus(Workbench.bar(view, "pageData", Workbench.section(plan, 0))));
        GanttRowDataModel row = ((List<GanttRowDataModel>) Workbench.gantt(view, "pageData").get("rows")).stream()
                .filter(r -> r.getId().equals(String.valueOf(center))).findFirst().get();
        assertEquals("cellClickGtTreeList", row.getMenus().get(0).getCbNumber());
    }
}
