/*
 * Checks the main workbench gantt list: its title, the hidden delete button, the bar and menus of
 * a placed section, opening the pre-scheduling list and saving versions. Saving a version copies
 * each live plan under the bill number "original(version)". The other tests show three things:
 * such copies and plans with pulishstatus 1 stay off the live gantt, published plans are not
 * copied, and a plan whose project organization differs from the list's is still copied. Every
 * test builds its records through Workbench before opening the list.
 */
package kd.pmc.pmpd.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ResourcePlanWorkBenchPluginTest {

    @Test
    void workbenchShowsSectionsWithItsMenusOpensThePreListAndSavesVersions() {
        Object center = Workbench.base("mpdm_workcenter_info", "WB-WC1", "Hangar WB1");
        // With a single section, that section is the main one and is placed on the centre.
        DynamicObject plan = Workbench.plan("WB-RP1", "A", new Object[] {center, 2, 6});

        ListView view = Workbench.open("pmpd_resourceplan_wb");
        assertEquals("检修主资源工作台", view.getTitle());
        assertFalse(view.isVisible("tbldel"));
        GanttTaskModel bar = Workbench.bar(view, "pageData", Workbench.section(plan, 0));
        assertNotNull(bar);
        // Bars are grouped by resource, so the group id is the work centre's pk as text.
        assertEquals(String.valueOf(center), bar.getGroupId());
        // The workbench offers toProject and viewResourcePlan, not the split or clean menus of the
        // pre list.
        assertEquals(Arrays.asList("toProject", "viewResourcePlan"), Workbench.menus(bar));

        // The "pre" operation opens the pre-scheduling list as a form whose parent is the
        // workbench.
        view.invokeOperation("pre");
        ListView pre = (ListView) Workbench.child(view);
        assertEquals("pmpd_resourceplan_pre", pre.getBillFormId());
        pre.close();

        Workbench.saveVersion(view, "WB-V1");
        // The success text must appear among the shown messages; on failure the assertion prints
        // all of them.
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("success: 版本保存成功")), view.getShown().toString());
        assertTrue(QueryServiceHelper.exists("pmpd_resourceplan", new QFilter[] {new QFilter("billno", "=", "WB-RP1(WB-V1)")}));
    }

    @Test
    void versionAndPublishedCopiesStayOffTheLiveGanttAndTheVersion() {
        Object center = Workbench.base("mpdm_workcenter_info", "WB-WC5", "Hangar WB5");
        DynamicObject plan = Workbench.plan("WB-RP5", "A", new Object[] {center, 2, 6});
        DynamicObject published = Workbench.plan("WB-RP5P", "A", new Object[] {center, 2, 6});
        // Marks the second plan as published and saves it before the version is taken.
        published.set("pulishstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {published});
        Workbench.saveVersion(Workbench.open("pmpd_resourceplan_wb"), "WB-V5");
        // The published plan gets no copy in the version.
        assertFalse(QueryServiceHelper.exists("pmpd_resourceplan", new QFilter[] {new QFilter("billno", "=", "WB-RP5P(WB-V5)")}));
        // queryOne fetches only the copy's id, and loadSingle then loads the full copy so its
        // sections can be read.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("pmpd_resourceplan", "id",
                new QFilter[] {new QFilter("billno", "=", "WB-RP5(WB-V5)")}).get("id"), "pmpd_resourceplan");

        // A fresh list is opened so that its gantt data includes the copy and the published plan.
        ListView view = Workbench.open("pmpd_resourceplan_wb");
        assertNotNull(Workbench.bar(view, "pageData", Workbench.section(plan, 0)));
        assertNull(Workbench.bar(view, "pageData", Workbench.section(copy, 0)));
        assertNull(Workbench.bar(view, "pageData", Workbench.section(published, 0)));
    }

    @Test
    void aVersionCopiesThePlansOfEveryOrganizationTheWorkbenchShows() {
        Object org = Workbench.base("bos_org", "WB-ORG6", "Other organization");
        DynamicObject plan = Workbench.plan("WB-RP6", "A", new Object[] {null, 2, 6});
        // Moves the plan to a project organization other than the one the list opens in; the
        // version must still copy it.
        plan.set("projectorg", org);
        SaveServiceHelper.save(new DynamicObject[] {plan});

        Workbench.saveVersion(Workbench.open("pmpd_resourceplan_wb"), "WB-V6");
        assertTrue(QueryServiceHelper.exists("pmpd_resourceplan", new QFilter[] {new QFilter("billno", "=", "WB-RP6(WB-V6)")}));
    }
}
