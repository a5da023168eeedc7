/*
 * Tests the estimation settings dialog opened from an hour-estimate bill. The bill uses an audited
 * estimate template with one industry row (8 routine hours) and a stage template, over a resource
 * plan of four days from 2024-03-01. OK on the dialog runs each scope that is checked and reports
 * the outcome on the bill.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class EstimationSettingsFormPluginTest {

    /**
     * Clicks the toolbar button and returns the dialog, which must be the settings form.
     */
    private static FormView settings(FormView bill) {
        bill.<Toolbar>getControl("tbmain").itemClick("bar_estimationsettings", "bar_estimationsettings");
        FormView dialog = Host.current();
        assertEquals("pmpd_estimation_settings", dialog.getEntityId());
        return dialog;
    }

    @Test
    void estimatesTheDailyHoursOfTheScopesChosen() {
        Object industry = WorkHours.industry("EST-IND1");
        FormView template = WorkHours.template("pmpd_estimate_workhour", "EST-T1");
        WorkHours.estimateRow(template, industry, industry, "8", "0");
        Object estimate = WorkHours.audit(template);
        Object stages = WorkHours.stageTemplate("EST-S1", industry, "0.5", "0.5");
        FormView bill = WorkHours.estimateBill("EST-B1", WorkHours.resourcePlan("EST-RP1", "2024-03-01", 4));
        bill.getModel().setValue("estimate_workhour", estimate);
        bill.getModel().setValue("stage_workhour", stages);

        FormView dialog = settings(bill);
        // OK with no scope checked shows a tip and leaves the dialog open.
        dialog.<Control>getControl("btnok").click();
        assertTrue(dialog.getShown().contains("tip: 请至少选择一种估算范围。"), dialog.getShown().toString());
        assertFalse(dialog.isClosed());
        dialog.getModel().setValue("estimate", true);
        dialog.<Control>getControl("btnok").click();

        assertTrue(dialog.isClosed());
        assertTrue(bill.getShown().contains("success: 工时估算完成。"), bill.getShown().toString());
        // Daily hours sit in a sub-entry of the first row, one per plan day, and the fourth day
        // holds 2 hours. The summary entry also has four rows.
        DynamicObjectCollection days = bill.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity_daily");
        assertEquals(4, days.size());
        assertEquals(0, new BigDecimal("2").compareTo(days.get(3).getBigDecimal("daily_workhour")));
        assertEquals(4, bill.getModel().getEntryRowCount("entryentity_summary"));

        dialog = settings(bill);
        // With the standard scope added as well, the bill shows a mixed message: the estimate
        // scope succeeded and the standard scope failed.
        dialog.getModel().setValue("estimate", true);
        dialog.getModel().setValue("standard", true);
        dialog.<Control>getControl("btnok").click();
        assertTrue(bill.getShown().stream().anyMatch(s -> s.startsWith("message: “估算工时”计算成功，“标准工时”计算失败")),
                bill.getShown().toString());
    }
}
