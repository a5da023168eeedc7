/*
 * Checks the list page that generates work orders from work packs in a background job. With a work
 * pack, the task's result is shown once on the list when the job ends, and the pack row links to
 * the created order. With nothing to process, the task says so once. saved opens a bill page, sets
 * alternating field and value pairs, asserts the save and returns the key, leaving the page open.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class WorkPackageGenerateWorkOrderTaskClickTest {

    private static Object saved(String form, Object... values) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(form);
        FormView view = Host.open(bill, null);
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue((String) values[i], values[i + 1]);
        }
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void theOperationResultOfATaskSentToTheBackgroundIsShownOnTheListWhenItEnds() {
        Object project = saved("pmpd_project", "number", "click-project", "name", "P");
        Object card = saved("mpdm_mrocardroute", "number", "click-card", "name", "Card");
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("pmpd_exec_workpack");
        FormView pack = Host.open(bill, null);
        pack.getModel().setValue("name", "click-pack");
        pack.getModel().setValue("project", project);
        pack.getModel().setValue("jobcard", card, pack.getModel().createNewEntryRow("entryentity"));
        assertTrue(pack.invokeOperation("save").isSuccess());
        // The ready operation must succeed as well as save before the list is opened.
        assertTrue(pack.invokeOperation("ready").isSuccess(), pack.getShown().toString());

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_exepkg_workorder");
        // newtask "1" and sortedIds are the custom parameters that give the list a generation task
        // for this pack. sortedIds is the pack key in brackets, and without it the second test
        // finds nothing to process.
        p.setCustomParam("newtask", "1");
        p.setCustomParam("sortedIds", "[" + pack.getModel().getDataEntity().getPkValue() + "]");
        ListView list = (ListView) Host.open(p, null);
        JobForm.background(list);
        // While the job is still pending, the retry button is enabled.
        assertEquals(Boolean.TRUE, list.isEnabled("retry"));
        JobClient.runPending();
        List<String> shown = list.getShown();
        // Exactly one success message is expected once the job has run.
        assertEquals(Collections.singletonList("success: generatemroorder succeeded"),
                shown.stream().filter(s -> s.startsWith("success: ")).collect(Collectors.toList()), shown.toString());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pack.getModel().getDataEntity().getPkValue(), "pmpd_exec_workpack")
                .getDynamicObjectCollection("entryentity").get(0);
        // The pack row's jobno must equal the bill number of the order that its jobid points to.
        assertEquals(row.getString("jobno"), BusinessDataServiceHelper.loadSingle(row.get("jobid"), "pom_mroorder").getString("billno"));
    }

    @Test
    void aTaskWithNothingToDoSaysSoOnce() {
        // Without sortedIds the task has no data to process, and its message must be shown exactly
        // once.
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_exepkg_workorder");
        p.setCustomParam("newtask", "1");
        ListView list = (ListView) Host.open(p, null);
        JobClient.runPending();
        assertEquals(1, list.getShown().stream().filter(s -> s.endsWith("没有可以执行的数据。")).count(), list.getShown().toString());
    }
}
