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

    private static final long NON_ROUTINE = 1435381552417619968L;

    /** Calculates with the method chosen in the algorithm dialog; returns the template form. */
    private static FormView calculate(String number, String method, Object... projects) {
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

    private static void assertRow(DynamicObject row, Object industryOne, String routine, String nonRoutine) {
        assertEquals(industryOne, row.get("industryone_id"));
        assertEquals(industryOne, row.get("industry_id"));
        assertEquals(0, new BigDecimal(routine).compareTo(row.getBigDecimal("routineworkhour")), row.toString());
        assertEquals(0, new BigDecimal(nonRoutine).compareTo(row.getBigDecimal("nonroutineworkhour")), row.toString());
        assertEquals(0, new BigDecimal(routine).add(new BigDecimal(nonRoutine)).compareTo(row.getBigDecimal("totalhours")));
    }

    @Test
    void calculatesTheIndustryHoursOfTheProjectsTheMethodPicks() {
        Object prof = WorkHours.industry("EHT-PROF");
        Object p1 = WorkHours.project("EHT-P1", 10);
        Object p2 = WorkHours.project("EHT-P2", 10);
        WorkHours.technique(p1, 0L, new Object[] {prof, "10"});
        WorkHours.technique(p1, NON_ROUTINE, new Object[] {prof, "4"});
        WorkHours.technique(p2, 0L, new Object[] {prof, "20"});

        FormView min = calculate("EHT-MIN", "min", p1, p2);
        assertTrue(min.getShown().contains("success: 计算工时成功。"), min.getShown().toString());
        DynamicObjectCollection rows = min.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertRow(rows.get(0), prof, "10", "4");

        FormView average = calculate("EHT-AVG", "average", p1, p2);
        assertRow(average.getModel().getEntryEntity("entryentity").get(0), prof, "15", "2");
    }

    @Test
    void projectsWithoutTechniqueLeaveTheRowsAndTellSo() {
        Object p3 = WorkHours.project("EHT-P3", 10);
        FormView view = calculate("EHT-NONE", "average", p3);
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("tip: ")), view.getShown().toString());
    }
}
