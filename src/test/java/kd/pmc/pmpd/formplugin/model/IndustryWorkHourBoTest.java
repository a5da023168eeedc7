/*
 * Maps two professions to one industry and records 6 and 3 hours for them on one project. The test
 * checks that the estimate calculation, run with that project as the similar project, yields one
 * row of 9 hours under the first profession.
 */
package kd.pmc.pmpd.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class IndustryWorkHourBoTest {

    /**
     * Saves and audits a mapping from a profession to an industry, in area 1. The number is built
     * from the profession key, so each mapping differs.
     */
    private static void mapping(Object profession, Object industry) {
        FormView view = WorkHours.open("pmpd_industrymapping", null);
        view.getModel().setValue("number", "IWB-MAP-" + profession);
        view.getModel().setValue("industryone", profession);
        view.getModel().setValue("area", 1L);
        view.getModel().setValue("industry", industry);
        WorkHours.audit(view);
    }

    @Test
    void professionsMappedToOneIndustryAddUpUnderTheFirstProfession() {
        Object first = WorkHours.industry("IWB-PROF1");
        Object second = WorkHours.industry("IWB-PROF2");
        Object industry = WorkHours.industry("IWB-IND");
        mapping(first, industry);
        mapping(second, industry);
        Object project = WorkHours.project("IWB-P1", 10);
        // The hours are given as text: 6 for the first profession and 3 for the second.
        WorkHours.technique(project, 0L, new Object[] {first, "6"}, new Object[] {second, "3"});

        FormView view = WorkHours.template("pmpd_estimate_workhour", "IWB-T1");
        view.getModel().setValue("similarproject", new Object[] {project});
        WorkHours.run(view, "save");
        // Calculating opens a dialog, which is confirmed through its btnok; only then is the
        // template's entry read.
        view.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        Host.current().<Control>getControl("btnok").click();

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(first, row.get("industryone_id"));
        assertEquals(industry, row.get("industry_id"));
        // Here 6 + 3 = 9: both professions fold into one row that keeps the first profession's id,
        // and compareTo ignores scale.
        assertEquals(0, row.getBigDecimal("routineworkhour").compareTo(new java.math.BigDecimal("9")));
    }
}
