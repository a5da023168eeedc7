/*
 * Checks the workbench's time-window filter for plans that began before the visible window.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class ResourceTaskFilterDecoratorTest {

    @Test
    void aPlanThatCameBeforeTheWindowShowsWhileItHasNotLeftBeforeTheWindow() {
        Object center = Workbench.base("mpdm_workcenter_info", "RTF-WC1", "Hangar RTF1");
        // Both plans start before the window. The staying plan (days -40 to 3) ends inside it and
        // gets a bar. The gone plan (days -45 to -35) ends before it, so bar() returns null.
        DynamicObject staying = Workbench.plan("RTF-RP1", "C", new Object[] {center, -40, 3});
        DynamicObject gone = Workbench.plan("RTF-RP2", "C", new Object[] {center, -45, -35});

        ListView view = Workbench.open("pmpd_resourceplan_wb");
        assertNotNull(Workbench.bar(view, "pageData", Workbench.section(staying, 0)));
        assertNull(Workbench.bar(view, "pageData", Workbench.section(gone, 0)));
    }
}
