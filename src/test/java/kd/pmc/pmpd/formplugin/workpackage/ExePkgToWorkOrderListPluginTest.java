/*
 * Walks the generation of work orders from the execute-pack manage form. Generation first runs on
 * a pack that is not ready and must refuse. After the ready button, the queued job creates an
 * order for the job card row and writes its id and number back to that row. A retry then finds no
 * rows left and creates nothing. Closing the result list returns "success" and re-enables the
 * manage form's work order button.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.rowOf;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;

class ExePkgToWorkOrderListPluginTest {

    /**
     * Counts the messages shown by a view that contain the given text. The text may appear inside
     * a longer message, hence contains rather than equals.
     */
    private static long shown(FormView view, String text) {
        return view.getShown().stream().filter(s -> s.contains(text)).count();
    }

    @Test
    void generatingWorkOrdersMakesAnOrderPerJobCardOfTheChosenReadyPacksAndCanBeRetried() {
        Object project = save("pmpd_project", "number", unique("p"), "name", "P");
        Object card = save("mpdm_mrocardroute", "number", unique("JC"), "name", "Card");
        Object manage = save("pmpd_exec_workpack_manage");
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        // The chosen pack has one row with a job card and pagination "1" and one row with only a
        // title. The manageId parameter binds it to the manage.
        Object chosen = saveWithRows("pmpd_exec_workpack", params, new Object[] {"name", unique("WO"), "project", project},
                "entryentity", new Object[] {"jobcard", card, "pagination", "1"}, new Object[] {"jobcardtitle", "no card"});
        // A second pack under the same manage is never selected, so it must not appear in the
        // result list checked further on.
        save("pmpd_exec_workpack", params, "name", unique("WO"));
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        BillList packs = view.getControl("list_exec_workpackage");
        packs.selectRows(rowOf(packs, chosen));
        Toolbar toolbar = view.getControl("toolbar_execute_workpack");

        toolbar.itemClick("bar_workpack_genworkorder", null);
        ListView list = (ListView) Host.current();
        // The generation runs as a background job, and only runPending makes its messages and
        // orders appear.
        JobClient.runPending();
        assertTrue(shown(list, "执行工作包未就绪，不能生成工单。") > 0, list.getShown().toString());
        list.close();

        toolbar.itemClick("bar_ready", null);
        // The ready button must set isready on the stored pack before generation can succeed.
        assertTrue(load("pmpd_exec_workpack", chosen).getBoolean("isready"), view.getShown().toString());
        toolbar.itemClick("bar_workpack_genworkorder", null);
        list = (ListView) Host.current();
        JobClient.runPending();
        assertEquals("pmpd_exepkg_workorder", list.getBillFormId());
        assertEquals(Collections.singletonList(chosen), list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("success: 生成工单任务完成。"),
                list.getShown().stream().filter(s -> s.startsWith("success: ")).collect(Collectors.toList()));
        // The first row is the one with the job card. Its jobid points at the created
        // pom_mroorder, whose bill number is copied into jobno.
        DynamicObject row = load("pmpd_exec_workpack", chosen).getDynamicObjectCollection("entryentity").get(0);
        DynamicObject order = load("pom_mroorder", row.get("jobid"));
        assertEquals(order.getString("billno"), row.getString("jobno"));
        assertEquals(1, row.getInt("sequencenumber"));
        // The order's page sequence comes from the row's pagination "1", and its first tree entry
        // carries the pack's project and the row's card.
        assertEquals("1", order.getString("pageseq"));
        assertEquals(project, order.getDynamicObjectCollection("treeentryentity").get(0).get("project_id"));
        assertEquals(card, order.getDynamicObjectCollection("treeentryentity").get(0).get("jobcard_id"));
        // The row without a job card gets no order, so its jobno stays empty.
        assertEquals("", load("pmpd_exec_workpack", chosen).getDynamicObjectCollection("entryentity").get(1).getString("jobno"));
        assertEquals(Boolean.TRUE, list.isEnabled("retry"));
        // While the result list is open, retry is enabled on it and the manage form's work order
        // button is disabled.
        assertEquals(Boolean.FALSE, view.isEnabled("bar_workpack_workorder"));

        list.getControl("retry").click();
        // Clicking retry disables it again until the queued job has run.
        assertEquals(Boolean.FALSE, list.isEnabled("retry"));
        JobClient.runPending();
        assertTrue(shown(list, "没有可生成工单的行") > 0, list.getShown().toString());
        // The retry reports that no rows remain. The first row keeps its original jobid, so no
        // second order was made.
        assertEquals(row.get("jobid"), load("pmpd_exec_workpack", chosen).getDynamicObjectCollection("entryentity").get(0).get("jobid"));

        list.close();
        assertEquals("success", list.getReturnData());
        // Closing the list returns "success", and the manage form's work order button is enabled
        // again.
        assertEquals(Boolean.TRUE, view.isEnabled("bar_workpack_workorder"));
    }
}
