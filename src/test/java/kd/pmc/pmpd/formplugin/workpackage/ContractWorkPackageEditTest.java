/*
 * Exercises the contract work package form and the execute-pack manage form through the
 * WorkPackData helpers and the Host stub, reading results back from storage. Choosing a contract
 * from the list opened for the pack's customer stamps the contract on the pack and every row, and
 * a second click only reports it. Matching customer job card numbers fills rows from the card and
 * records a defect for the unmatched row. Each generate click then makes a numbered execute pack.
 * Packs sharing a name and generated in one click receive consecutive supplement numbers.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class ContractWorkPackageEditTest {

    /**
     * Saves a contract with validstatus B for the customer, then submits and audits it through its
     * own form, so that it qualifies for the contract list.
     */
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
        // A contract of the same customer that is saved but never submitted or audited. Like the
        // other customer's audited contract, it must be left out of the offered list.
        save("conm_salcontractf7", "billno", unique("CT"), "customer", customer, "validstatus", "B");
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", unique("CWP")}, "entryentity",
                new Object[] {"jobcardtitle", "a"}, new Object[] {"jobcardtitle", "b"});
        // The customer reaches the pack form only as the customerId custom parameter, which is
        // what narrows the contract list.
        Map<String, Object> params = Collections.singletonMap("customerId", customer);

        FormView view = edit("pmpd_contract_workpack", pack, params);
        view.<Toolbar>getControl("tbmain").itemClick("bar_show_contractlist", null);
        // The toolbar click opens the contract list, which becomes the current view of the host.
        ListView contracts = (ListView) Host.current();
        List<Object> offered = contracts.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(Collections.singletonList(contract), offered);
        contracts.select(contract);
        contracts.returnSelectedRows();

        // The pack is reloaded from storage, so the check proves that returning the selection
        // saved the contract and did not only change the form model.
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

        // With a contract already on the pack, a second click only shows a tip and opens no list.
        view.<Toolbar>getControl("tbmain").itemClick("bar_show_contractlist", null);
        assertTrue(view.getShown().contains("tip: 合同信息已存在。"), view.getShown().toString());
        view.close();
        // Closing the pack form returns the set {"other"} as its return data.
        assertEquals(Collections.singleton("other"), (Set<?>) view.getReturnData());
    }

    @Test
    void matchedCardsFillTheRowsAndTheExecutePackGeneratedFromThePackCarriesThem() {
        String number = unique("CUST");
        // The card's cardnumid equals the number on the first pack row, while the second row gets
        // a unique number that no card carries.
        Object card = saveWithRows("mpdm_mrocardroute", null, new Object[] {"number", unique("JC"), "name", "Card",
                "cardname", "Door check", "cardnumid", number}, "pageentity", new Object[] {"pageseq", "1", "pagesumhours", 2});
        Object manage = save("pmpd_exec_workpack_manage");
        String name = unique("CWP");
        Object pack = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", name, "manageid", manage},
                "entryentity", new Object[] {"customer_jobcardno", number}, new Object[] {"customer_jobcardno", unique("NONE")});
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        Toolbar toolbar = view.getControl("toolbar_contract_workpack");
        // Matching runs from the manage form: it copies the card id and cardname onto the matched
        // row. For the unmatched row it writes a current difference report of type defect.
        toolbar.itemClick("bar_contractpkg_match", null);

        DynamicObjectCollection rows = load("pmpd_contract_workpack", pack).getDynamicObjectCollection("entryentity");
        assertEquals(card, rows.get(0).get("jobcard_id"));
        assertEquals("Door check", rows.get(0).getString("jobcardtitle"));
        // ishistory "0" selects the current report, and entry_workpack.workpackentryid ties it to
        // the pack row that had no match.
        DynamicObject report = QueryServiceHelper.queryOne("pmpd_difference_report", "differencetype, entry_workpack.workpackentryid AS entry",
                new QFilter[] {new QFilter("workpackageid", "=", pack), new QFilter("ishistory", "=", "0")});
        assertEquals("defect", report.getString("differencetype"));
        assertEquals(rows.get(1).getPkValue(), report.get("entry"));

        toolbar.itemClick("bar_gen_executepkg", null);
        // Clicking twice produces two execute packs with the pack's name. The query returns one
        // result per entry line, so each pack shows its carded row and its cardless row, whose
        // card reads 0. Supplements run 0 then 1 in id order.
        toolbar.itemClick("bar_gen_executepkg", null);
        List<DynamicObject> packs = QueryServiceHelper.query("pmpd_exec_workpack", "source, supplement, entryentity.jobcard AS card",
                new QFilter[] {new QFilter("manageid", "=", manage), new QFilter("name", "=", name)}, "id");
        assertEquals(Arrays.asList("contract/0/" + card, "contract/0/0", "contract/1/" + card, "contract/1/0"), packs.stream()
                .map(r -> r.getString("source") + "/" + r.getString("supplement") + "/" + r.get("card")).collect(Collectors.toList()));
    }

    @Test
    void packsOfOneNameGeneratedTogetherCountTheirSupplements() {
        Object manage = save("pmpd_exec_workpack_manage");
        String name = unique("CWP");
        Object first = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", name, "manageid", manage},
                "entryentity", new Object[] {"jobcardtitle", "x"});
        Object second = saveWithRows("pmpd_contract_workpack", null, new Object[] {"name", name, "manageid", manage},
                "entryentity", new Object[] {"jobcardtitle", "y"});
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        BillList list = view.getControl("list_contract_workpackage");
        // rowOf looks up each pack's row index in the list, and both packs are selected before a
        // single generate click.
        list.selectRows(WorkPackData.rowOf(list, first), WorkPackData.rowOf(list, second));
        view.<Toolbar>getControl("toolbar_contract_workpack").itemClick("bar_gen_executepkg", null);

        List<String> supplements = QueryServiceHelper.query("pmpd_exec_workpack", "supplement",
                new QFilter[] {new QFilter("manageid", "=", manage), new QFilter("name", "=", name)}, "id").stream()
                .map(r -> r.getString("supplement")).sorted().collect(Collectors.toList());
        // The supplements are sorted before comparing, so the check does not depend on which pack
        // was generated first. Two same-named packs in one run get 0 and 1.
        assertEquals(Arrays.asList("0", "1"), supplements);
    }
}
