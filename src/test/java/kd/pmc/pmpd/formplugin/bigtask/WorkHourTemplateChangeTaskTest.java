/*
 * Checks what auditing a changed work hour template or stage template does once the pending
 * background jobs run. The referencing hour estimate bill gets the new hours, a copy keeps the
 * earlier values, and a change report records the difference. Each row given to referencedTemplate
 * holds an industry, routine hours and non-routine hours. The returned array holds the template at
 * index 0 and its hour estimate bill at index 1.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WorkHourTemplateChangeTaskTest {

    @Test
    void auditingAChangedTemplateRegeneratesItsBillsAndReportsTheChange() {
        Object one = WorkHours.industry("WTC-IND1");
        Object two = WorkHours.industry("WTC-IND2");
        Object[] made = WorkHours.referencedTemplate("WTC-T1",
                new Object[][] {{one, "10", "2"}, {two, "5", "0"}});
        // Row 0, industry one, changes its routine hours from 10 to 20, while industry two is left
        // untouched.
        FormView view = WorkHours.change(made[0], 0, "20");
        WorkHours.run(view, "audit");
        JobClient.runPending();

        // Once the jobs have run, a progress message showing 100% must have been shown.
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("progress: ") && s.contains(" 100% ")), view.getShown().toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(made[1], "pmpd_hour_estimate");
        assertEquals(0, new BigDecimal("20").compareTo(bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("routineworkhour")));
        // Worked total: industry one gives 20 + 2 and industry two gives 5 + 0, so the total is
        // 27.
        assertEquals(0, new BigDecimal("27").compareTo(bill.getBigDecimal("totalestimateworkhour")));
        // A bill whose sourcebillid is the regenerated bill keeps the old routine 10 for industry
        // one, under the number WTC-T1-B_1.
        DynamicObject before = QueryServiceHelper.queryOne("pmpd_hour_estimate", "billno, entryentity.routineworkhour routine",
                new QFilter("sourcebillid", "=", made[1]).and("entryentity.industry", "=", one).toArray());
        assertEquals("WTC-T1-B_1", before.getString("billno"));
        assertEquals(0, BigDecimal.TEN.compareTo(before.getBigDecimal("routine")));

        DynamicObject report = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("pmpd_workhour_changerpt", "id",
                new QFilter("templateid", "=", made[0]).toArray()).get("id"), "pmpd_workhour_changerpt");
        assertEquals("estimate_workhour", report.getString("reason"));
        // Only industry one changed, so the report has one estimate row: 10 before, 20 after, and
        // a total of 22 = 20 + 2.
        assertEquals(1, report.getDynamicObjectCollection("estimate_entryentity").size());
        DynamicObject changed = report.getDynamicObjectCollection("estimate_entryentity").get(0);
        assertEquals(one, changed.get("industry_id"));
        assertEquals(0, BigDecimal.TEN.compareTo(changed.getBigDecimal("pre_routineworkhour")));
        assertEquals(0, new BigDecimal("20").compareTo(changed.getBigDecimal("cur_routineworkhour")));
        assertEquals(0, new BigDecimal("22").compareTo(changed.getBigDecimal("cur_totalhours")));
        // The resource plan row points at the current bill, WTC-T1-B, and at the earlier one,
        // WTC-T1-B_1.
        DynamicObject planRow = report.getDynamicObjectCollection("resourceplan_entryentity").get(0);
        assertEquals("WTC-T1-B", planRow.getString("cur_estimatedbill"));
        assertEquals("WTC-T1-B_1", planRow.getString("pre_estimatedbill"));
    }

    @Test
    void changingAStageTemplateSplitsTheBillsHoursByTheNewShares() {
        Object industry = WorkHours.industry("WTC-IND3");
        Object[] made = WorkHours.referencedTemplate("WTC-T2", new Object[][] {{industry, "10", "2"}});
        // The stage shares 0.2, 0.4 and 0.4 add up to 1. The bill is saved with this stage
        // template before the template itself is changed.
        Object stage = WorkHours.stageTemplate("WTC-S2", industry, "0.2", "0.4", "0.4");
        FormView bill = WorkHours.open("pmpd_hour_estimate", made[1]);
        bill.getModel().setValue("stage_workhour", stage);
        WorkHours.run(bill, "save");
        bill.close();

        FormView view = WorkHours.change("pmpd_stage_workhour", stage);
        // The last two arguments are the stage row and parent entry row 0, which gives new shares
        // of 0.5, 0.25 and 0.25; these also add up to 1.
        view.getModel().setValue("stage_percentage", "0.5", 0, 0);
        view.getModel().setValue("stage_percentage", "0.25", 1, 0);
        view.getModel().setValue("stage_percentage", "0.25", 2, 0);
        WorkHours.run(view, "audit");
        JobClient.runPending();

        DynamicObject first = BusinessDataServiceHelper.loadSingle(made[1], "pmpd_hour_estimate").getDynamicObjectCollection("entryentity")
                .get(0).getDynamicObjectCollection("subentryentity_stage").get(0);
        // Worked numbers for the first stage: routine 10 × 0.5 = 5, non-routine 2 × 0.5 = 1, and
        // total 6.
        assertEquals(0, new BigDecimal("0.5").compareTo(first.getBigDecimal("stage_percentage")));
        assertEquals(0, new BigDecimal("5").compareTo(first.getBigDecimal("stage_routineworkhour")));
        assertEquals(0, BigDecimal.ONE.compareTo(first.getBigDecimal("stage_nonroutineworkhour")));
        assertEquals(0, new BigDecimal("6").compareTo(first.getBigDecimal("stage_totalhours")));
    }
}
