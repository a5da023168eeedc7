package kd.pmc.pmpd.formplugin.bigtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;

class WorkPackageGenerateWorkOrderTaskClickTest {

    @Test
    void theOperationResultOfTheTaskIsShownOnTheList() {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("pmpd_exec_workpack");
        FormView pack = Host.open(bill, null);
        pack.getModel().setValue("name", "click-pack");
        assertTrue(pack.invokeOperation("save").isSuccess());

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_exepkg_workorder");
        p.setCustomParam("newtask", "1");
        p.setCustomParam("sortedIds", "[" + pack.getModel().getDataEntity().getPkValue() + "]");
        ListView list = (ListView) Host.open(p, null);
        JobClient.runPending();
        List<String> shown = list.getShown();
        int result = shown.indexOf("success: 操作成功。");
        assertTrue(result > 0, shown.toString());
        assertEquals("success: 生成工单任务完成。", shown.get(result + 1));
    }

    @Test
    void aTaskWithNothingToDoSaysSoOnce() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_exepkg_workorder");
        p.setCustomParam("newtask", "1");
        ListView list = (ListView) Host.open(p, null);
        JobClient.runPending();
        assertEquals(1, list.getShown().stream().filter(s -> s.endsWith("没有可以执行的数据。")).count(), list.getShown().toString());
    }
}
