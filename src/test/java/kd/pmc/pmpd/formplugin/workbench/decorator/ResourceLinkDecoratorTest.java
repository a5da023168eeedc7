/*
 * Checks the links and dashed ranges drawn between the sections of one plan on the workbench
 * gantt.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ResourceLinkDecoratorTest {

    @Test
    void eachPlacedSectionLinksToTheNextPlacedOneByStartAndShowsThePlansStayDashed() {
        Object center = Workbench.base("mpdm_workcenter_info", "RLD-WC1", "Hangar RLD1");
        // The sections are given out of start order (days 6-8, then 2-4), and the third has no
        // work centre. The early section at index 1 must therefore link forward to the late one at
        // index 0.
        DynamicObject plan = Workbench.plan("RLD-RP1", "A",
                new Object[] {center, 6, 8}, new Object[] {center, 2, 4}, new Object[] {null, 4, 6});

        ListView view = Workbench.open("pmpd_resourceplan_wb");
        GanttTaskModel late = Workbench.bar(view, "pageData", Workbench.section(plan, 0));
        GanttTaskModel early = Workbench.bar(view, "pageData", Workbench.section(plan, 1));
        assertEquals(late.getTaskId(), early.getTaskLink().get(0).getTaskLinkId());
        assertEquals("next", early.getTaskLink().get(0).getStartLinePosType());
        // The last placed section by start has no successor, so its link list is null or empty.
        assertTrue(late.getTaskLink() == null || late.getTaskLink().isEmpty());
        assertTrue(early.getIsDashedBar());
        // Both dashed bounds fall on day 6, the start of the late section.
        assertEquals(Workbench.day(6).getTime(), early.getDashedStartDate());
        assertEquals(Workbench.day(6).getTime(), late.getDashedEndDate());
    }
}
