package kd.pmc.pmpd.formplugin.bigtask;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.JobClient;
import kd.pmc.pmpd.formplugin.workinghours.WorkHours;

class WorkHourTemplateChangeTaskClickTest {

    @Test
    void theFormThatStartedTheChangeToldItSucceeded() {
        Object industry = WorkHours.industry("WTCC-IND1");
        Object[] made = WorkHours.referencedTemplate("WTCC-T1", new Object[][] {{industry, "8", "1"}});
        FormView view = WorkHours.change(made[0], 0, "9");
        WorkHours.run(view, "audit");
        JobClient.runPending();

        assertTrue(view.getShown().contains("success: 工时模板变更成功。"), view.getShown().toString());
    }
}
