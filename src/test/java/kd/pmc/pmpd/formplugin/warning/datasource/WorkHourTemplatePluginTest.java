/*
 * Checks the early-warning data source for work-hour templates: audited templates whose expiration
 * date has passed are warned. Templates expiring far in the future, or with no expiration date,
 * are not. template creates and audits a template through WorkHours with a fixed effective date,
 * and warned runs the warning for one entity and collects the numbers it flags. Both estimate and
 * stage templates are covered.
 */
package kd.pmc.pmpd.formplugin.warning.datasource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.EarlyWarning;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WorkHourTemplatePluginTest {

    /**
     * A null expiration leaves the date empty, which is the case the test expects not to be
     * warned.
     */
    private static void template(String form, String number, String expiration) {
        FormView view = WorkHours.template(form, number);
        view.getModel().setValue("effectivedate", "2020-01-01");
        view.getModel().setValue("expirationdate", expiration);
        WorkHours.audit(view);
    }

    private static List<String> warned(String entity) {
        return EarlyWarning.run(entity, null).stream().map(t -> t.getString("number")).collect(Collectors.toList());
    }

    @Test
    void warnsOfTheTemplatesThatHaveExpired() {
        template("pmpd_estimate_workhour", "WHW-E-OLD", "2021-06-30");
        template("pmpd_estimate_workhour", "WHW-E-NEW", "2999-12-31");
        template("pmpd_estimate_workhour", "WHW-E-NONE", null);
        template("pmpd_stage_workhour", "WHW-S-OLD", "2022-01-31");

        List<String> estimates = warned("pmpd_estimate_workhour");
        assertTrue(estimates.contains("WHW-E-OLD"), estimates.toString());
        // One check covers both templates that must stay out of the warning list.
        assertFalse(estimates.contains("WHW-E-NEW") || estimates.contains("WHW-E-NONE"), estimates.toString());
        assertTrue(warned("pmpd_stage_workhour").contains("WHW-S-OLD"));
    }
}
