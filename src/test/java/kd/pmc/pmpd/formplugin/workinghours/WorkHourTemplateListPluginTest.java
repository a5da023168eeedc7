/*
 * Tests the estimate template list. It shows templates but not their versions. The history button
 * lists one template's versions newest first and opens one in view status. Auditing a changed
 * template from the list regenerates the bills that use it.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class WorkHourTemplateListPluginTest {

    /**
     * Numbers of the list rows that start with the prefix, so other records in the store are
     * ignored.
     */
    private static List<String> numbers(ListView list, String prefix) {
        return list.getRows().stream().map(r -> r.getString("number")).filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
    }

    private static ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_estimate_workhour");
        return (ListView) Host.open(p, null);
    }

    @Test
    void theListShowsTheTemplatesAndTheHistoryListTheVersionsOfOne() {
        Object template = WorkHours.audit(WorkHours.template("pmpd_estimate_workhour", "WTL-T1"));
        // Two change-and-audit rounds, running pending background jobs after each; the history
        // below shows they yield WTL-T1_1 and WTL-T1_2.
        for (int i = 0; i < 2; i++) {
            WorkHours.run(WorkHours.change("pmpd_estimate_workhour", template), "audit");
            JobClient.runPending();
        }
        // a template whose number extends this one by a character, and its version
        WorkHours.run(WorkHours.change("pmpd_estimate_workhour", WorkHours.audit(WorkHours.template("pmpd_estimate_workhour", "WTL-T12"))), "audit");
        JobClient.runPending();

        // The prefix WTL-T1 would also match version numbers such as WTL-T1_1, so their absence
        // shows the list holds templates only.
        assertEquals(java.util.Arrays.asList("WTL-T1", "WTL-T12"), numbers(list(), "WTL-T1"));

        FormView view = WorkHours.open("pmpd_estimate_workhour", template);
        view.<Toolbar>getControl("tbmain").itemClick("bar_viewhistory", "bar_viewhistory");
        ListView history = (ListView) Host.current();
        // The wider prefix WTL-T would also take in WTL-T12's version, so the history holds only
        // the opened template's versions, newest first.
        assertEquals(java.util.Arrays.asList("WTL-T1_2", "WTL-T1_1"), numbers(history, "WTL-T"));
        // Row 1 is WTL-T1_1; it opens in view status, and its change operation fails.
        history.getBillList().hyperLinkClick("number", 1);
        BillShowParameter opened = (BillShowParameter) Host.current().getFormShowParameter();
        assertEquals(OperationStatus.VIEW, opened.getStatus());
        assertEquals("WTL-T1_1", Host.current().getModel().getValue("number"));
        assertFalse(Host.current().invokeOperation("change").isSuccess(), "a version is not changed");
    }

    @Test
    void auditingChangedTemplatesInTheListRegeneratesTheirBills() {
        Object industry = WorkHours.industry("WTL-IND1");
        Object[] made = WorkHours.referencedTemplate("WTL-T2", new Object[][] {{industry, "3", "1"}});
        // Routine hours go from 3 to 5; the change is only saved, so the audit comes from the
        // list.
        FormView changed = WorkHours.change(made[0], 0, "5");
        WorkHours.run(changed, "save");
        changed.close();

        ListView list = list();
        list.select("WTL-T2");
        assertTrue(list.invokeOperation("audit").isSuccess(), list.getShown().toString());
        JobClient.runPending();

        // Exactly one success message is shown, and the bill made with the template now carries 5
        // routine hours.
        assertEquals(java.util.Collections.singletonList("success: 模板变更成功。"),
                list.getShown().stream().filter(s -> s.contains("模板变更成功。")).collect(java.util.stream.Collectors.toList()), list.getShown().toString());
        assertEquals(0, new BigDecimal("5").compareTo(BusinessDataServiceHelper.loadSingle(made[1], "pmpd_hour_estimate")
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("routineworkhour")));
        assertFalse(list.getShown().stream().anyMatch(s -> s.startsWith("error")), list.getShown().toString());
    }
}
