/*
 * Checks that a work hour template change, audited and sent to the background, reports its success
 * message once and only after the pending jobs have run. changed keeps the shown messages that
 * contain the checked text.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobForm;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WorkHourTemplateChangeTaskClickTest {

    private static List<String> changed(FormView view) {
        return view.getShown().stream().filter(s -> s.contains("模板变更成功。")).collect(Collectors.toList());
    }

    @Test
    void aChangeSentToTheBackgroundIsToldOnceByTheClickClassWhenItEnds() {
        Object industry = WorkHours.industry("WTCC-IND1");
        Object[] made = WorkHours.referencedTemplate("WTCC-T1", new Object[][] {{industry, "8", "1"}});
        FormView view = WorkHours.change(made[0], 0, "9");
        WorkHours.run(view, "audit");
        JobForm.background(view);
        // Nothing has been reported before JobClient.runPending, so the message comes from the
        // job's end and not from the audit itself.
        assertEquals(Collections.emptyList(), changed(view));
        JobClient.runPending();

        // Exactly one matching message is expected.
        assertEquals(Collections.singletonList("success: 工时模板变更成功。"), changed(view), view.getShown().toString());
    }
}
