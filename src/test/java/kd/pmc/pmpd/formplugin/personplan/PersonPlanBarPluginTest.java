package kd.pmc.pmpd.formplugin.personplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class PersonPlanBarPluginTest {

    @Test
    void personPlanListShowsThePlansAndLeavesItsToolbarToTheList() {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("pmpd_personplan");
        FormView plan = Host.open(bill, null);
        plan.getModel().setValue("billno", "PPB-1");
        assertTrue(plan.invokeOperation("save").isSuccess());
        plan.close();

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_personplan");
        ListView view = (ListView) Host.open(p, null);
        List<String> billNos = view.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(billNos.contains("PPB-1"), billNos.toString());
        int shown = view.getShown().size();
        view.<Toolbar>getControl("toolbarap").itemClick("tblrefresh", "refresh");
        assertTrue(view.getShown().size() == shown, view.getShown().toString());
    }
}
