/*
 * Exercises the work-hour estimate bill form. Picking an estimate template fills its industry rows
 * and totals, and picking a stage template splits each row's hours by stage share. Replacing a
 * template that already filled the rows asks for confirmation first. The tests also check header
 * fields copied from the resource plan, and standard hours collected from the audited
 * manufacturing techniques of the plan's projects, spread by day through the estimation settings
 * dialog.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;

class WorkHourEstimateBillEditTest {

    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    /**
     * Builds and audits an estimate template from rows {industry, routine, non-routine}, each
     * industry serving as its own first level, and returns the template pk.
     */
    private static Object estimateTemplate(String number, Object[]... rows) {
        FormView view = WorkHours.template("pmpd_estimate_workhour", number);
        for (Object[] row : rows) {
            WorkHours.estimateRow(view, row[0], row[0], (String) row[1], (String) row[2]);
        }
        return WorkHours.audit(view);
    }

    /**
     * Industries of the bill's rows, in row order.
     */
    private static List<Object> industries(IDataModel model) {
        return model.getEntryEntity("entryentity").stream().map(r -> r.get("industry_id")).collect(Collectors.toList());
    }

    @Test
    void templatesFillTheEstimateTabAndReplacingOneAsksFirst() {
        Object second = WorkHours.industry("WEB-IND2");
        Object first = WorkHours.industry("WEB-IND1");
        // t1 lists second before first, yet the bill lists first before second, so rows are not
        // kept in template order.
        Object t1 = estimateTemplate("WEB-T1", new Object[] {second, "4", "1"}, new Object[] {first, "10", "2"});
        Object t2 = estimateTemplate("WEB-T2", new Object[] {first, "6", "0"});
        Object stages = WorkHours.stageTemplate("WEB-S1", first, "0.4", "0.6");

        FormView bill = WorkHours.estimateBill("WEB-B1", null);
        IDataModel model = bill.getModel();
        model.setValue("estimate_workhour", t1);
        assertEquals(java.util.Arrays.asList(first, second), industries(model));
        // The routine total is 4 + 10 = 14; the estimate total adds the non-routine hours, 14 + 1
        // + 2 = 17.
        assertDecimal("14", model.getValue("totalroutworkhour"));
        assertDecimal("17", model.getValue("totalestimateworkhour"));

        model.setValue("stage_workhour", stages);
        // Row 0 is the first industry (10 routine, 12 in all): stage 1 routine is 10 × 0.4 = 4 and
        // stage 2 total is 12 × 0.6 = 7.2.
        DynamicObjectCollection split = model.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity_stage");
        assertEquals(2, split.size());
        assertDecimal("4", split.get(0).get("stage_routineworkhour"));
        assertDecimal("7.2", split.get(1).get("stage_totalhours"));

        // Replacing the filled template asks first; Cancel leaves t1 and its two rows in place.
        model.setValue("estimate_workhour", t2);
        assertTrue(bill.getShown().stream().anyMatch(s -> s.startsWith("confirm: ")), bill.getShown().toString());
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(t1, ((DynamicObject) model.getValue("estimate_workhour")).getPkValue());
        assertEquals(2, model.getEntryRowCount("entryentity"));

        // OK replaces the rows with t2's single row, totals 6 + 0 = 6, and splits it again by the
        // chosen stages: 6 × 0.6 = 3.6.
        model.setValue("estimate_workhour", t2);
        bill.answerConfirm(MessageBoxResult.OK);
        assertEquals(java.util.Collections.singletonList(first), industries(model));
        assertDecimal("6", model.getValue("totalestimateworkhour"));
        assertDecimal("3.6", model.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity_stage")
                .get(1).get("stage_routineworkhour"));
    }

    @Test
    void openingABillFillsItsHeaderFromTheResourcePlan() {
        Object level = WorkHours.base("mpdm_checklevel", "WEB-LEVEL");
        // The check type carries the check level, which the bill is expected to show beside the
        // type.
        FormView type = WorkHours.open("mpdm_checktype", null);
        type.getModel().setValue("number", "WEB-CHECK");
        type.getModel().setValue("checklevel", level);
        Object checkType = WorkHours.audit(type);
        Object customer = WorkHours.base("bd_customer", "WEB-CUST");
        Object model = WorkHours.base("mpdm_maintenequipmodel", "WEB-MODEL");
        Object plan = WorkHours.resourcePlan("WEB-RP1", "2024-03-01", 12);
        // The 12-day plan gets a customer, model, check type and repair-cycle days, and is saved
        // and closed before the bill is made.
        FormView planForm = WorkHours.open("pmpd_resourceplan", plan);
        planForm.getModel().setValue("customer", customer);
        planForm.getModel().setValue("fixmodel", model);
        planForm.getModel().setValue("fixlevel", checkType);
        planForm.getModel().setValue("repaircycleday", "15");
        WorkHours.run(planForm, "save");
        planForm.close();

        FormView bill = WorkHours.estimateBill("WEB-B2", plan);
        Object billId = WorkHours.run(bill, "save");
        bill.close();
        // Reopening the saved bill proves the header was stored: customer, model and check type
        // from the plan, the level from the check type, 12 from the plan's days and 15 from its
        // repair-cycle days.
        IDataModel opened = WorkHours.open("pmpd_hour_estimate", billId).getModel();
        assertEquals(customer, opened.getValue("customer_id"));
        assertEquals(model, opened.getValue("equipmenttype_id"));
        assertEquals(checkType, opened.getValue("checktype_id"));
        assertEquals(level, opened.getValue("checklevel_id"));
        assertDecimal("12", opened.getValue("workrepaircycle"));
        assertDecimal("15", opened.getValue("trt"));
    }

    @Test
    void standardHoursAddUpTheAuditedTechniquesOfThePlansProjectsAndAreEstimatedByStage() {
        Object industry = WorkHours.industry("WEB-IND3");
        Object project = WorkHours.project("WEB-P3", 4);
        // The two techniques of the project differ only in transaction type; the bill is expected
        // to take the 30 as routine hours and the 8 as non-routine.
        WorkHours.technique(project, 1L, new Object[] {industry, "30"});
        WorkHours.technique(project, 1435381552417619968L, new Object[] {industry, "8"});
        Object stages = WorkHours.stageTemplate("WEB-S3", industry, "0.5", "0.5");
        FormView none = WorkHours.estimateBill("WEB-B3", null);
        // With no resource plan there are no projects to read, so the operation fails.
        assertTrue(!none.invokeOperation("getstandardworkhour").isSuccess(), "a bill without a resource plan has no projects");

        FormView bill = WorkHours.estimateBill("WEB-B4", WorkHours.resourcePlan("WEB-RP4", "2024-03-01", 4, project));
        bill.getModel().setValue("stage_workhour", stages);
        assertTrue(bill.invokeOperation("getstandardworkhour").isSuccess(), bill.getShown().toString());
        DynamicObject row = bill.getModel().getEntryEntity("s_entryentity").get(0);
        assertEquals(industry, row.get("s_industry_id"));
        assertDecimal("30", row.get("s_routineworkhour"));
        assertDecimal("8", row.get("s_nonroutineworkhour"));
        assertEquals(2, row.getDynamicObjectCollection("s_subentryentity_stage").size());

        // Turning on standard in the estimation settings dialog spreads the standard hours over
        // the plan's 4 days; the 9.5 checked on day 4 equals 38 ÷ 4, and also 19 per stage over 2
        // days each.
        bill.<kd.bos.form.control.Toolbar>getControl("tbmain").itemClick("bar_estimationsettings", "bar_estimationsettings");
        FormView settings = kd.bos.stub.Host.current();
        settings.getModel().setValue("standard", true);
        settings.getControl("btnok").click();
        DynamicObjectCollection days = bill.getModel().getEntryEntity("s_entryentity_summary");
        assertEquals(4, days.size(), bill.getShown().toString());
        assertDecimal("9.5", days.get(3).get("s_summary_workhour"));
    }

    @Test
    void rowsOfOneIndustryEachGetTheStageSplitOfTheirOwnHours() {
        Object industry = WorkHours.industry("WEB-IND5");
        // Two rows of the same industry, with 10 and 20 routine hours, stay separate rows.
        Object twice = estimateTemplate("WEB-T5", new Object[] {industry, "10", "0"}, new Object[] {industry, "20", "0"});
        Object stages = WorkHours.stageTemplate("WEB-S5", industry, "0.4", "0.6");

        IDataModel model = WorkHours.estimateBill("WEB-B5", null).getModel();
        model.setValue("estimate_workhour", twice);
        model.setValue("stage_workhour", stages);
        // Row 1 is split on its own 20 hours: share 0.4 first, then 20 × 0.6 = 12.
        DynamicObjectCollection split = model.getEntryEntity("entryentity").get(1).getDynamicObjectCollection("subentryentity_stage");
        assertEquals(2, split.size());
        assertDecimal("0.4", split.get(0).get("stage_percentage"));
        assertDecimal("12", split.get(1).get("stage_routineworkhour"));
    }
}
