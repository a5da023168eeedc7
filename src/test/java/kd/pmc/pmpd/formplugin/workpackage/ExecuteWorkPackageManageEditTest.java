/*
 * Drives the execute work package manage form through five cases: picking a customer work package,
 * locking fields once a pack under the manage has a project, adding internal job cards from an
 * overhaul scheme, adding panel job cards from a panel comparison table, and creating work orders
 * for those cards. Each test first saves its data through WorkPackData and the service helpers and
 * then opens the form with edit or Host.open. Dialogs the form opens are reached through
 * Host.current(). Within a test, later steps depend on earlier ones; for example, a job card row
 * must exist before a work order can be generated for it.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ExecuteWorkPackageManageEditTest {

    /**
     * Saves one detail line of a customer work package with the given type, status and equipment
     * unit and returns its id; the first test varies type and status to control which unit counts.
     */
    private static Object detail(Object customerPack, String type, String status, Object equipment) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("pmpd_customer_wkpkg_model");
        d.set("billno", unique("CWD"));
        d.set("wkpkgmaid", customerPack);
        d.set("workpkgtype", type);
        d.set("billstatus", status);
        d.set("materialmtcinfo", equipment);
        SaveServiceHelper.save(new DynamicObject[] {d});
        return d.getPkValue();
    }

    /**
     * Opens a blank manage bill, so the test starts with no customer, unit or customer work
     * package filled in.
     */
    private static FormView newManage() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_exec_workpack_manage");
        return Host.open(p, null);
    }

    /**
     * Of the three detail lines, only the one with type 2 and status C is expected to count, so
     * unit is the single unit offered; otherUnit appears once under type 1 and once under status A
     * and is left out both times.
     */
    @Test
    void theChosenCustomerWorkPackageFillsCustomerAndItsOnlyReturnedUnit() {
        Object customer = save("bd_customer", "number", unique("cus"), "name", "Customer");
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object otherUnit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Other");
        Object customerPack = save("pmpd_customer_workpkg_ma", "billno", unique("CWM"), "customer", customer);
        detail(customerPack, "2", "C", unit);
        detail(customerPack, "1", "C", otherUnit);
        detail(customerPack, "2", "A", otherUnit);

        FormView view = newManage();
        view.getControl("customer_workpkg_manage").click();
        // Clicking the field opens a list of customer work packages, and returning the selected
        // row fills the manage from that package's customer and unit.
        ListView list = (ListView) Host.current();
        assertEquals("pmpd_customer_workpkg_ma", list.getBillFormId());
        list.select(customerPack);
        list.returnSelectedRows();

        assertEquals(load("pmpd_customer_workpkg_ma", customerPack).getString("billno"), view.getModel().getValue("customer_workpkg_manage"));
        assertEquals(customer, view.getModel().getValue("customer_id"));
        assertEquals(unit, view.getModel().getValue("equipment_id"));
        // f7 with -1 returns the rows the header equipment picker offers, and the list must hold
        // exactly the one counted unit.
        List<Object> offered = view.f7("equipment", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(unit), offered);

        // Setting the customer work package id to 0 is expected to clear the equipment as well.
        view.getModel().setValue("customer_workpkgmanageid", 0L);
        assertNull(view.getModel().getValue("equipment"));
    }

    /**
     * A pack under this manage has a project, which is expected to fix the manage's unit and
     * customer work package.
     */
    @Test
    void aManageBoundToAProjectKeepsItsUnitAndCustomerWorkPackage() {
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object project = save("pmpd_project", "number", unique("p"), "name", "P", "devices", unit);
        Object manage = save("pmpd_exec_workpack_manage", "equipment", unit);
        save("pmpd_exec_workpack", Collections.singletonMap("manageId", manage), "name", unique("WP"), "project", project);

        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        // With a project bound, the equipment picker offers nothing.
        assertTrue(view.f7("equipment", -1).isEmpty());
        view.getControl("customer_workpkg_manage").click();
        // Both clicking the field and typing into it are refused. By this point three tips with
        // the same refusal text are expected, and the typed value must not replace the field.
        view.postBack("customer_workpkg_manage", "typed", -1);
        assertEquals(3, view.getShown().stream().filter(s -> s.startsWith("tip: ") && s.contains("已获取，不允许修改。")).count(),
                view.getShown().toString());
        assertTrue(!"typed".equals(view.getModel().getValue("customer_workpkg_manage")));
    }

    /**
     * Three cards are tied to one scheme: applies has the customer's own rule, ruledOut has
     * another customer's rule, and foreign belongs to another customer and has no rule; only
     * applies is expected to be offered. The scheme names family, which is the parent of the
     * unit's model, not the model itself.
     */
    @Test
    void internalJobCardsOfTheOverhaulSchemeThatApplyCanBeAdded() {
        Object customer = save("bd_customer", "number", unique("cus"), "name", "Customer");
        Object stranger = save("bd_customer", "number", unique("cus"), "name", "Stranger");
        Object family = save("mpdm_maintenequipmodel", "number", unique("m1"), "name", "Family", "level", "modelone");
        Object model = save("mpdm_maintenequipmodel", "number", unique("m2"), "name", "Variant", "level", "modelmpdone", "parent", family);
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit", "maintenequipmodel", model);
        Object project = save("pmpd_project", "number", unique("p"), "name", "P", "devices", unit);
        // The two page rows, 1 and 2, let the test check later that the pages come out joined as
        // the text 1,2.
        Object applies = saveWithRows("mpdm_mrocardroute", null, new Object[] {"number", unique("JC"), "name", "Applies"},
                "pageentity", new Object[] {"pageseq", "1"}, new Object[] {"pageseq", "2"});
        Object ruledOut = save("mpdm_mrocardroute", "number", unique("JC"), "name", "Ruled out");
        Object foreign = save("mpdm_mrocardroute", "number", unique("JC"), "name", "Foreign", "customer", stranger);
        Object ownRule = save("mpdm_applicablerule", "number", unique("R"), "name", "Own", "customer", customer);
        Object otherRule = save("mpdm_applicablerule", "number", unique("R"), "name", "Other", "customer", stranger);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("fmm_overhaulscheme");
        scheme.set("number", unique("OS"));
        scheme.set("customer", customer);
        scheme.set("maintenequipmodel", family);
        // Each line pairs a card with a rule; a null rule leaves that card's applicable rule list
        // empty.
        Object[][] lines = {{applies, ownRule}, {ruledOut, otherRule}, {foreign, null}};
        for (Object[] line : lines) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("entryworkcard", line[0]);
            if (line[1] != null) {
                row.getDynamicObjectCollection("entryapplicablerule").addNew().set("fbasedataid", line[1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // The manage names the customer and the unit, and that unit is the device listed on the
        // project.
        Object manage = save("pmpd_exec_workpack_manage", "customer", customer, "equipment", unit);

        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        view.<Toolbar>getControl("toolbar_internal_jobcard").itemClick("bar_internal_getworkcard", null);
        FormView selector = (FormView) Host.current();
        assertEquals("pmpd_jobcard_selector", selector.getFormShowParameter().getFormId());
        // Only applies is listed. Selecting row 0 and confirming adds it to the internal job card
        // entry with the unit's project and pages 1,2.
        assertEquals(1, selector.getModel().getEntryRowCount("entryentity"));
        assertEquals(applies, selector.getModel().getValue("jobcard_id", 0));
        selector.<EntryGrid>getControl("entryentity").selectRows(0);
        selector.getControl("btnok").click();

        DynamicObject added = load("pmpd_exec_workpack_manage", manage).getDynamicObjectCollection("entry_internal_jobcard").get(0);
        assertEquals(applies, added.get("internal_jobcard_id"));
        assertEquals(project, added.get("internal_project_id"));
        assertEquals("1,2", added.getString("internal_pagination"));
        assertTrue(view.getShown().contains("success: 获取成功。"), view.getShown().toString());

        // Opening the selector a second time lists nothing, because the only applying card is
        // already on the manage.
        view.<Toolbar>getControl("toolbar_internal_jobcard").itemClick("bar_internal_getworkcard", null);
        FormView again = (FormView) Host.current();
        assertEquals(0, again.getModel().getEntryRowCount("entryentity"));
        again.close();

        // generateinternaljobcard fails because every applying card is already present.
        // generateinternalmroorder fails with the please-select tip while no row is selected.
        assertTrue(!view.invokeOperation("generateinternaljobcard").isSuccess(), "every applying card is already there");
        assertTrue(!view.invokeOperation("generateinternalmroorder").isSuccess());
        assertTrue(view.getShown().contains("tip: 请选择要执行的数据。"), view.getShown().toString());
        // With row 0 selected, an MRO order is created. Its id goes into internal_jobid and its
        // billno into internal_jobno on the open form, and its first tree row carries the project
        // and the card along with pages 1,2.
        view.<EntryGrid>getControl("entry_internal_jobcard").selectRows(0);
        assertTrue(view.invokeOperation("generateinternalmroorder").isSuccess(), view.getShown().toString());
        DynamicObject ordered = load("pmpd_exec_workpack_manage", manage).getDynamicObjectCollection("entry_internal_jobcard").get(0);
        DynamicObject order = load("pom_mroorder", ordered.get("internal_jobid"));
        assertEquals(order.getString("billno"), view.getModel().getValue("internal_jobno", 0));
        assertEquals("1,2", order.getString("pageseq"));
        assertEquals(project, order.getDynamicObjectCollection("treeentryentity").get(0).get("project_id"));
        assertEquals(applies, order.getDynamicObjectCollection("treeentryentity").get(0).get("jobcard_id"));

        // A fresh manage with the same customer and unit gets the one applying card straight from
        // generateinternaljobcard, without going through the selector.
        Object other = save("pmpd_exec_workpack_manage", "customer", customer, "equipment", unit);
        assertTrue(edit("pmpd_exec_workpack_manage", other, null).invokeOperation("generateinternaljobcard").isSuccess());
        DynamicObjectCollection generated = load("pmpd_exec_workpack_manage", other).getDynamicObjectCollection("entry_internal_jobcard");
        assertEquals(1, generated.size());
        assertEquals(applies, generated.get(0).get("internal_jobcard_id"));
        assertEquals(project, generated.get(0).get("internal_project_id"));
    }

    /**
     * The table lists second with panelseq 2 before first with panelseq 1, and the generated rows
     * must come out as first then second, so the order follows panelseq rather than entry order.
     */
    @Test
    void panelJobCardsComeFromThePanelComparisonInPanelOrderAndGetWorkOrdersOfTheUnitsProject() {
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object project = save("pmpd_project", "number", unique("p"), "name", "P", "devices", unit);
        Object second = save("mpdm_mrocardroute", "number", unique("JC"), "name", "Second");
        Object first = save("mpdm_mrocardroute", "number", unique("JC"), "name", "First");
        Object manage = save("pmpd_exec_workpack_manage", "equipment", unit);
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        // Generation fails here because no panel comparison table is bound to this manage yet.
        assertTrue(!view.invokeOperation("generatepaneljobcard").isSuccess(), "no panel comparison table yet");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_panel_comparsion");
        FormView table = Host.open(p, null);
        // Setting manageid binds the table to this manage, which is the link generatepaneljobcard
        // finds it by.
        table.getModel().setValue("manageid", manage);
        table.getModel().createNewEntryRow("entryentity");
        table.getModel().setValue("panel", "P100", 0);
        table.getModel().batchCreateNewEntryRow("subentryentity", 2);
        table.getModel().setValue("jobcard", second, 0);
        table.getModel().setValue("panelseq", 2, 0);
        table.getModel().setValue("jobcard", first, 1);
        table.getModel().setValue("panelseq", 1, 1);
        assertTrue(table.invokeOperation("save").isSuccess());

        assertTrue(view.invokeOperation("generatepaneljobcard").isSuccess(), view.getShown().toString());
        // Generating orders for the panel cards puts each order id in panel_jobid and its number
        // in panel_jobno, and the order's first tree row must carry the unit's project.
        assertTrue(view.invokeOperation("generatepanelmroorder").isSuccess(), view.getShown().toString());
        DynamicObjectCollection rows = load("pmpd_exec_workpack_manage", manage).getDynamicObjectCollection("entry_panel_jobcard");
        assertEquals(java.util.Arrays.asList(first, second), rows.stream().map(r -> r.get("panel_jobcard_id")).collect(Collectors.toList()));
        assertEquals(project, load("pom_mroorder", rows.get(1).get("panel_jobid")).getDynamicObjectCollection("treeentryentity").get(0).get("project_id"));
        assertEquals(rows.get(0).getString("panel_jobno"), view.getModel().getValue("panel_jobno", 0));
        // A second run fails because every panel card already has an order.
        assertTrue(!view.invokeOperation("generatepanelmroorder").isSuccess(), "no card left without an order");
    }

    /**
     * When no overhaul scheme exists for the unit, the internal job card button shows a failure
     * tip and opens no selector, so Host.current() is still the manage form.
     */
    @Test
    void withoutAnOverhaulSchemeNothingOpens() {
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object manage = save("pmpd_exec_workpack_manage", "equipment", unit);
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        view.<Toolbar>getControl("toolbar_internal_jobcard").itemClick("bar_internal_getworkcard", null);
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("tip: 操作失败，获取“")), view.getShown().toString());
        assertEquals(view, Host.current());
    }
}
