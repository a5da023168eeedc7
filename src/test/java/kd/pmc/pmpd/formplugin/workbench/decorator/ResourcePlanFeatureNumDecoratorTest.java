/*
 * Checks that a work-centre row on the workbench gantt is labelled with the centre's number
 * ("RFN-WC1"), not its name.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ResourcePlanFeatureNumDecoratorTest {

    @Test
    @SuppressWarnings("unchecked")
    void workCentreRowsShowTheirNumber() {
        Object center = Workbench.base("mpdm_workcenter_info", "RFN-WC1", "Hangar RFN1");

        ListView view = Workbench.open("pmpd_resourceplan_wb");
        // Rows are matched on the work centre's primary key as a string; get() fails the test if
        // no row matches.
        GanttRowDataModel row = ((List<GanttRowDataModel>) Workbench.gantt(view, "pageData").get("rows")).stream()
                .filter(r -> r.getId().equals(String.valueOf(center))).findFirst().get();
        assertEquals("RFN-WC1", row.getName());
    }
}
