package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ContractWorkPackageEditTest {

    private static Object validContract(Object customer) {
        Object pk = save("conm_salcontractf7", "billno", unique("CT"), "customer", customer, "validstatus", "B");
        FormView view = edit("conm_salcontractf7", pk, null);
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertTrue(view.invokeOperation("audit").isSuccess());
        view.close();
        return pk;
    }

    @Test
    void theChosenContractOfTheCustomerStampsThePackAndEveryRow() {
        Object customer = save("bd_customer", "number", unique("cus"), "name", "Customer");
        Object other = save("bd_customer", "number", unique("cus"), "name", "Other");
        Object contract = validContract(customer);
        validContract(other);
        save("conm_salcontractf7", "billno", unique("CT"), "customer", customer, "validstatus", "B");
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", unique("CWP")}, "entryentity",
                new Object[] {"jobcardtitle", "a"}, new Object[] {"jobcardtitle", "b"});
        Map<String, Object> params = Collections.singletonMap("customerId", customer);

        FormView view = edit("pmpd_contract_workpack", pack, params);
        view.<Toolbar>getControl("tbmain").itemClick("bar_show_contractlist", null);
        ListView contracts = (ListView) Host.current();
        List<Object> offered = contracts.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(Collections.singletonList(contract), offered);
        contracts.select(contract);
        contracts.returnSelectedRows();

        DynamicObject stored = load("pmpd_contract_workpack", pack);
        String contractNo = load("conm_salcontractf7", contract).getString("billno");
        assertEquals(contract, stored.getLong("contractid"));
        assertEquals(contractNo, stored.getString("contractno"));
        for (DynamicObject row : stored.getDynamicObjectCollection("entryentity")) {
            assertEquals(contractNo, row.getString("jabcard_contractno"));
            assertTrue(row.getBoolean("iscontractworkpack"));
        }
        assertEquals(contractNo, view.getModel().getValue("contractno"));
        assertTrue(view.getShown().contains("success: 合同信息获取成功。"), view.getShown().toString());

        view.<Toolbar>getControl("tbmain").itemClick("bar_show_contractlist", null);
        assertTrue(view.getShown().contains("tip: 合同信息已存在。"), view.getShown().toString());
        view.close();
        assertEquals(Collections.singleton("other"), (Set<?>) view.getReturnData());
    }
}
