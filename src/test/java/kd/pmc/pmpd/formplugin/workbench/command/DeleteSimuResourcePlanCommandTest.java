/*
 * Checks the deleteSimuResource menu in a version's list. A copy made when the version was saved
 * is refused with a tip and stays stored. A plan attached to the version afterwards is deleted,
 * and its bar leaves the gantt. The test places the added plan after the version by setting its
 * createtime one second past the version's createtime.
 */
package kd.pmc.pmpd.formplugin.workbench.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.formplugin.workbench.Workbench;

class DeleteSimuResourcePlanCommandTest {

    @Test
    void onlyPlansAddedToTheVersionAfterItWasSavedCanBeDeleted() {
        Object center = Workbench.base("mpdm_workcenter_info", "DSIM-WC1", "Hangar DSIM1");
        Workbench.plan("DSIM-RP1", "A", new Object[] {center, 3, 6});
        ListView workbench = Workbench.open("pmpd_resourceplan_wb");
        // Keeps the version's pk so that the later plan can be attached to it.
        Object versionId = Workbench.saveVersion(workbench, "DSIM-V1");
        DynamicObject added = Workbench.plan("DSIM-RP2", "A", new Object[] {center, 7, 9});
        // Attaches the new plan to the version and dates it 1000 ms after the version was created.
        added.set("version", versionId);
        added.set("createtime", new Date(BusinessDataServiceHelper.loadSingle(versionId, "mpdm_gantt_version").getDate("createtime").getTime() + 1000L));
        SaveServiceHelper.save(new DynamicObject[] {added});
        // Loads the copy made at save time, in full, so its section id can be read.
        DynamicObject copy = Workbench.load(BusinessDataServiceHelper.loadSingle("pmpd_resourceplan", "id",
                new QFilter[] {new QFilter("billno", "=", "DSIM-RP1(DSIM-V1)")}));

        ListView simu = Workbench.viewVersion(workbench, "DSIM-V1");
        GanttCommandUtils.sendMenuEvent(simu, "deleteSimuResource", Workbench.section(copy, 0));
        // The copy is refused with a tip and remains stored.
        assertTrue(simu.getShown().contains("tip: 只可删除模拟版本新增的数据。"), simu.getShown().toString());
        assertTrue(QueryServiceHelper.exists("pmpd_resourceplan", copy.getPkValue()));

        // The plan added later is deleted with a success message.
        GanttCommandUtils.sendMenuEvent(simu, "deleteSimuResource", Workbench.section(added, 0));
        assertTrue(simu.getShown().contains("success: 删除成功。"), simu.getShown().toString());
        assertFalse(QueryServiceHelper.exists("pmpd_resourceplan", added.getPkValue()));
        // Its bar is gone from the version's gantt, while the copy's bar stays.
        assertNull(Workbench.bar(simu, "pageData", Workbench.section(added, 0)));
        assertNotNull(Workbench.bar(simu, "pageData", Workbench.section(copy, 0)));
    }
}
