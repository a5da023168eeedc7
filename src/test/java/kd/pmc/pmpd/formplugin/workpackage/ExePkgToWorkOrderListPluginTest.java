package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.rowOf;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;

class ExePkgToWorkOrderListPluginTest {

    private static long done(FormView view) {
        return view.getShown().stream().filter("success: 生成工单任务完成。"::equals).count();
    }

    @Test
    void generatingWorkOrdersRunsTheTaskForTheChosenPacksAndCanBeRetried() {
        Object manage = save("pmpd_exec_workpack_manage");
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        Object chosen = save("pmpd_exec_workpack", params, "name", unique("WO"));
        save("pmpd_exec_workpack", params, "name", unique("WO"));
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        BillList packs = view.getControl("list_exec_workpackage");
        packs.selectRows(rowOf(packs, chosen));

        view.<Toolbar>getControl("toolbar_execute_workpack").itemClick("bar_workpack_genworkorder", null);
        ListView list = (ListView) Host.current();
        JobClient.runPending();
        assertEquals("pmpd_exepkg_workorder", list.getBillFormId());
        assertEquals(Collections.singletonList(chosen), list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals(1, done(list), list.getShown().toString());
        assertEquals(Boolean.TRUE, list.isEnabled("retry"));
        assertEquals(Boolean.FALSE, view.isEnabled("bar_workpack_workorder"));

        list.getControl("retry").click();
        assertEquals(Boolean.FALSE, list.isEnabled("retry"));
        JobClient.runPending();
        assertEquals(2, done(list), list.getShown().toString());

        list.close();
        assertEquals("success", list.getReturnData());
        assertEquals(Boolean.TRUE, view.isEnabled("bar_workpack_workorder"));
    }
}
