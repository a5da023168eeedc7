/*
 * Checks the hour calculation of estimate templates. Each method offered in the algorithm dialog
 * selects among the similar projects and averages their industry hours into one row per industry.
 * Projects get technique hours through WorkHours.technique: type 0L feeds routine hours and
 * NON_ROUTINE feeds non-routine hours.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class EstimatedHoursTemplateEditPluginTest {

    /**
     * Technique type key whose hours land in nonroutineworkhour, as the expected rows show.
     */
    private static final long NON_ROUTINE = 1435381552417619968L;

    /** Calculates with the method chosen in the algorithm dialog; returns the template form. */
    private static FormView calculate(String number, String method, Object... projects) {
        // The save stores the similar projects before calculate runs. The dialog must be the
        // algorithm config form, and its OK hands the method back to the template.
        FormView view = WorkHours.template("pmpd_estimate_workhour", number);
        view.getModel().setValue("similarproject", projects);
        WorkHours.run(view, "save");
        view.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        FormView dialog = Host.current();
        assertEquals("pmpd_algorithm_config", dialog.getEntityId());
        dialog.getModel().setValue("method", method);
        dialog.<Control>getControl("btnok").click();
        return view;
    }

    /**
     * Checks one result row: both industry fields hold the same industry, and totalhours equals
     * routine plus non-routine hours.
     */
    private static void assertRow(DynamicObject row, Object industryOne, String routine, String nonRoutine) {
        assertEquals(industryOne, row.get("industryone_id"));
        assertEquals(industryOne, row.get("industry_id"));
        assertEquals(0, new BigDecimal(routine).compareTo(row.getBigDecimal("routineworkhour")), row.toString());
        assertEquals(0, new BigDecimal(nonRoutine).compareTo(row.getBigDecimal("nonroutineworkhour")), row.toString());
        assertEquals(0, new BigDecimal(routine).add(new BigDecimal(nonRoutine)).compareTo(row.getBigDecimal("totalhours")));
    }

    @Test
    void eachMethodAveragesTheIndustryHoursOfTheProjectsItPicks() {
        Object prof = WorkHours.industry("EHT-PROF");
        String[] routine = {"10", "20", "30", "60", "100"};
        Object[] projects = new Object[routine.length];
        for (int i = 0; i < routine.length; i++) {
            projects[i] = WorkHours.project("EHT-P" + i, 10);
            WorkHours.technique(projects[i], 0L, new Object[] {prof, routine[i]});
        }
        // Only project 0 gets 4 non-routine hours, which makes its total 14, the lowest.
        WorkHours.technique(projects[0], NON_ROUTINE, new Object[] {prof, "4"});
        // The projects ranked by their total hours: 14, 20, 30, 60, 100.
        String[][] expected = {{"min", "10", "4"}, {"max", "100", "0"}, {"median", "30", "0"}, {"gymnastics", "36.67", "0"},
            {"average", "44", "0.8"}};
        // min takes the 14-hour project (10 + 4), max the 100, and median the 30. gymnastics drops
        // the highest and lowest and averages 20, 30 and 60 to 36.67. average divides by all five:
        // 220 / 5 = 44 routine and 4 / 5 = 0.8 non-routine.
        for (String[] e : expected) {
            FormView view = calculate("EHT-" + e[0], e[0], projects);
            assertTrue(view.getShown().contains("success: 计算工时成功。"), view.getShown().toString());
            DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
            assertEquals(1, rows.size(), e[0]);
            assertRow(rows.get(0), prof, e[1], e[2]);
        }
    }

    @Test
    void projectsWithoutTechniqueLeaveTheRowsAndTellSo() {
        Object p3 = WorkHours.project("EHT-P3", 10);
        // A project with no technique rows gives nothing to average, so no row is added and a tip
        // is shown.
        FormView view = calculate("EHT-NONE", "average", p3);
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("tip: ")), view.getShown().toString());
    }
}
