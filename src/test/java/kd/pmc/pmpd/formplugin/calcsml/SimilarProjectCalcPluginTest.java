/*
 * Drives the similar-project calculation form the way a specification opens it, with customers,
 * projects and the specification built through SimilarProjects. The tests read the log page's
 * results only after running the pending background jobs and polling its progress bar. They cover
 * returning chosen results, the standalone form without references, unchecking the scheme's only
 * element, and the form's project-count limit.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;

class SimilarProjectCalcPluginTest {

    @Test
    void calculatesTheProjectsLikeTheSpecificationAndReturnsTheChosenOnes() {
        Object customer = SimilarProjects.customer("spc-calc-c1");
        // Only this project shares the specification's customer, so it alone matches the scheme's
        // same-customer element; P2 is given another customer on purpose.
        Object same = SimilarProjects.project("SPC-CALC-P1", customer);
        SimilarProjects.project("SPC-CALC-P2", SimilarProjects.customer("spc-calc-c2"));
        Object spec = SimilarProjects.spec("SPC-CALC-S1", customer);

        FormView calc = SimilarProjects.openCalc(spec);
        DynamicObjectCollection mappings = calc.getModel().getEntryEntity("mappings");
        // There is one mapping row, for the specification, and it carries the specification's
        // customer key as text in entityfieldvalue.
        assertEquals(1, mappings.size());
        assertEquals("SPC-CALC-S1", mappings.get(0).getString("billno"));
        assertEquals(String.valueOf(customer), mappings.get(0).getString("entityfieldvalue"));

        calc.invokeOperation("startcaculate");
        FormView log = Host.view(calc.getPageCache().get("childpageid"));
        assertEquals("pmpd_calcsimilar_log", log.getEntityId());
        // The calculation runs as a queued job; the result grid is read only after the job runs
        // and the progress bar is polled.
        JobClient.runPending();
        log.<ProgressBar>getControl("progressbarap").poll();
        DynamicObjectCollection results = log.getModel().getEntryEntity("resultentry");
        assertEquals(1, results.size());
        assertEquals(same, results.get(0).getDynamicObject("project").getPkValue());

        // The log's row is selected and return is clicked on the calculation form. The form must
        // then close with a map in which similarProject is JSON from the specification's billno to
        // the chosen project keys, and paramid is the scheme key as text.
        log.<EntryGrid>getControl("resultentry").selectRows(0);
        calc.<Control>getControl("btnreturndata").click();
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) calc.getReturnData();
        assertEquals("{\"SPC-CALC-S1\":[\"" + same + "\"]}", data.get("similarProject"));
        assertEquals(String.valueOf(SimilarProjects.scheme()), data.get("paramid"));
        assertTrue(calc.isClosed());
    }

    @Test
    void standaloneFormHidesReturnAndRefusesToCalculateWithoutReferences() {
        // Opened with no custom parameters, the form has no specification to refer to. Both error
        // messages must come from a single start, and no page may be opened, so the checks stop
        // the log from opening.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_calcsimilarproj");
        FormView calc = Host.open(p, null);
        assertFalse(calc.isVisible("btnreturndata"));

        calc.invokeOperation("startcaculate");
        assertTrue(calc.getShown().contains("error: 项目数和分数线不能同时为0，请调整。"), calc.getShown().toString());
        assertTrue(calc.getShown().contains("error: 参考信息为空，请检查。"), calc.getShown().toString());
        assertFalse(calc.getShown().stream().anyMatch(s -> s.startsWith("opened:")), calc.getShown().toString());
    }

    @Test
    void uncheckingAnElementLowersTheScoreLineAndDropsItsValues() {
        Object customer = SimilarProjects.customer("spc-calc-c3");
        FormView calc = SimilarProjects.openCalc(SimilarProjects.spec("SPC-CALC-S3", customer));
        // The audited scheme's score line of 10 is copied into the form when it opens.
        assertEquals(10, calc.getModel().getValue("scoreline"));

        calc.<EntryGrid>getControl("mainelement").entryRowClick(0);
        // Unchecking the only element, worth 10 points, drops the score line from 10 to 0 and
        // blanks the mapping row's billno while keeping the row itself.
        calc.getModel().setValue("isuseable", false, 0);
        assertEquals(0, calc.getModel().getValue("scoreline"));
        DynamicObjectCollection mappings = calc.getModel().getEntryEntity("mappings");
        assertEquals(1, mappings.size());
        assertEquals("", mappings.get(0).getString("billno"));
    }

    @Test
    void theProjectCountOfTheFormLimitsTheResult() {
        Object customer = SimilarProjects.customer("spc-calc-c4");
        SimilarProjects.project("SPC-CALC-P4", customer);
        SimilarProjects.project("SPC-CALC-P5", customer);
        FormView calc = SimilarProjects.openCalc(SimilarProjects.spec("SPC-CALC-S4", customer));
        // Two projects share the customer, so a project count of 1 caps the result grid at one
        // row.
        calc.getModel().setValue("projects", 1);

        calc.invokeOperation("startcaculate");
        FormView log = Host.view(calc.getPageCache().get("childpageid"));
        JobClient.runPending();
        log.<ProgressBar>getControl("progressbarap").poll();
        assertEquals(1, log.getModel().getEntryEntity("resultentry").size());
    }
}
