/*
 * Tests the customer work-package manage bill, whose entry grids carry their own row operations,
 * such as ofsave, ofsubmit, ofaudit, ofunaudit, deleteofentry and exsave. A saved row of
 * ofentryentity becomes its own pmpd_customer_wkpkg_model record, linked to the header by
 * wkpkgmaid, which is what details reads back. Fixtures are saved directly through record, names
 * come from unique, and every row operation goes through run. The tests cover one row's full
 * status path, the bill-number checks made before a row is saved, and the row buttons a user sees
 * under per-entity permissions.
 */
package kd.pmc.pmpd.formplugin.customer.workpkg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class CustomerWorkPKGManagePluginTest {
    /**
     * Incremented on every unique call, so names made within the same short nanoTime window still
     * differ.
     */
    private static int counter;

    /**
     * values must come as field-name and value pairs; each pair is set on a new object, which is
     * saved and whose key is returned.
     */
    private static Object record(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    /**
     * nanoTime modulo 100000 keeps the suffix short, and the counter then guarantees distinct
     * names within a run, giving names shaped like cus-4271-3.
     */
    private static String unique(String prefix) {
        return prefix + "-" + System.nanoTime() % 100000 + "-" + (++counter);
    }

    /**
     * A null pk opens a new bill, as the tests that save new bills use it; a key reopens that
     * saved bill.
     */
    private static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_customer_workpkg_ma");
        p.setPkId(pk);
        return Host.open(p, null);
    }

    /**
     * Reads the stored detail records of one header, so row saves are checked against storage
     * rather than against the form.
     */
    private static List<DynamicObject> details(Object header) {
        return QueryServiceHelper.query("pmpd_customer_wkpkg_model", "id, workpkgtype, billstatus, materialmtcinfo, workpkgname",
                new QFilter[] {new QFilter("wkpkgmaid", "=", header)});
    }

    /**
     * The row is selected in the named grid before the operation is invoked, so the operation has
     * a selected row to act on.
     */
    private static void run(FormView view, String operation, String entry, int row) {
        view.<EntryGrid>getControl(entry).selectRows(row);
        view.invokeOperation(operation);
    }

    @Test
    void aPackageRowIsSavedSubmittedAuditedUnauditedAndDeletedAsItsOwnRecord() {
        Object customer = record("bd_customer", "number", unique("cus"), "name", "Customer");
        Object family = record("mpdm_maintenequipmodel", "number", unique("m1"), "name", "Family", "level", "modelone");
        Object variant = record("mpdm_maintenequipmodel", "number", unique("m2"), "name", "Variant", "level", "modelmpdone", "parent", family);
        Object unit = record("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit", "operator", customer, "maintenequipmodel", variant);
        // This second unit has no operator, so the customer filter has to leave it out.
        record("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Not theirs");

        FormView view = open(null);
        view.getModel().setValue("billno", unique("CWM"));
        int row = view.getModel().createNewEntryRow("ofentryentity");
        view.getModel().setValue("ofworkpkgname", "A-check", row);
        // Before a customer is chosen, the unit lookup offers nothing and a tip asks for the
        // customer.
        assertTrue(view.f7("ofmaterialmtcinfo", row).isEmpty());
        assertTrue(view.getShown().contains("tip: 客户不能为空。"), view.getShown().toString());
        view.getModel().setValue("customer", customer);
        // With the customer set, only the unit operated by that customer is offered.
        assertEquals(1, view.f7("ofmaterialmtcinfo", row).size());
        view.f7Select(unit);
        // Picking the unit fills the row's equipment model with the family, which is the parent of
        // the unit's variant model, and locks that cell.
        assertEquals(family, view.getModel().getValue("ofmaintenequipmodel_id", row));
        assertEquals(Boolean.FALSE, view.isEnabled("ofmaintenequipmodel#" + row));

        // Saving the row also saves the header, which gives details its key. The new detail record
        // gets type 1, status A and the chosen unit.
        run(view, "ofsave", "ofentryentity", row);
        Object header = view.getModel().getDataEntity().getPkValue();
        assertTrue(view.getShown().contains("success: 保存成功。"), view.getShown().toString());
        List<DynamicObject> saved = details(header);
        assertEquals(1, saved.size());
        assertEquals("1", saved.get(0).getString("workpkgtype"));
        assertEquals("A", saved.get(0).getString("billstatus"));
        assertEquals(unit, saved.get(0).getLong("materialmtcinfo"));

        // An audit of a row in status A is refused; after a submit, the audit sets status C.
        run(view, "ofaudit", "ofentryentity", row);
        assertTrue(view.getShown().contains("tip: 所选数据为非提交数据，不能审核。"), view.getShown().toString());
        run(view, "ofsubmit", "ofentryentity", row);
        run(view, "ofaudit", "ofentryentity", row);
        assertEquals("C", details(header).get(0).getString("billstatus"));
        // Once a row is audited, the bill number can no longer be edited.
        assertEquals(Boolean.FALSE, view.isEnabled("billno"));

        // Reopened from storage, the audited row and the customer are locked. Delete is refused
        // until the row is unaudited, which also unlocks the customer. The delete then removes
        // both the stored record and the grid row.
        FormView again = open(header);
        assertEquals("A-check", again.getModel().getValue("ofworkpkgname", 0));
        assertEquals(Boolean.FALSE, again.isEnabled("ofworkpkgname#0"));
        assertEquals(Boolean.FALSE, again.isEnabled("customer"));
        run(again, "deleteofentry", "ofentryentity", 0);
        assertTrue(again.getShown().contains("tip: 所选数据为非暂存数据，不能删除。"), again.getShown().toString());
        run(again, "ofunaudit", "ofentryentity", 0);
        assertEquals(Boolean.TRUE, again.isEnabled("customer"));
        run(again, "deleteofentry", "ofentryentity", 0);
        assertTrue(details(header).isEmpty());
        assertEquals(0, again.getModel().getEntryRowCount("ofentryentity"));
    }

    @Test
    void aRowIsNotSavedWithoutABillNumberOrWithOneInUse() {
        String used = unique("CWM");
        record("pmpd_customer_workpkg_ma", "billno", used);
        Object customer = record("bd_customer", "number", unique("cus"), "name", "Customer");
        FormView view = open(null);
        view.getModel().setValue("customer", customer);
        int row = view.getModel().createNewEntryRow("exentryentity");
        view.getModel().setValue("exworkpkgname", "returned", row);
        // The ex row save is refused with a tip while billno is empty. It is refused again when
        // the number already belongs to another header.
        run(view, "exsave", "exentryentity", row);
        assertTrue(view.getShown().contains("tip: 单据编号不能为空。"), view.getShown().toString());
        view.getModel().setValue("billno", used);
        run(view, "exsave", "exentryentity", row);
        assertTrue(view.getShown().contains("tip: “编码”值“" + used + "”已存在，请输入其他值。"), view.getShown().toString());
        // exwkpkgdeid stays 0, which shows that no detail record was assigned to the row.
        assertEquals(0L, (long) (Long) view.getModel().getValue("exwkpkgdeid", row));
    }

    @Test
    void theRowButtonsFollowThePermissionsOfTheGridsEntities() {
        Host.boot();
        Object org = record("bos_org", "number", unique("org"), "name", "Packages");
        Object user = record("bos_user", "number", unique("user"), "name", "Auditor of repairs");
        // The user gets one permission item on the of entity in the header's org. With it, only
        // ofaudit shows; exaudit and ofsubmit stay hidden.
        record("perm_userperm", "number", unique("pp"), "user", user, "org", org, "entity", "pmpd_customer_wkpkg_of",
                "permitem", "47162f66000000ac");
        Object header = record("pmpd_customer_workpkg_ma", "billno", unique("CWM"), "org", org);
        long self = RequestContext.get().getCurrUserId();
        // The current user is switched only for the open and restored in finally, so later tests
        // run as the original user.
        RequestContext.get().setCurrUserId((Long) user);
        try {
            FormView view = open(header);
            assertEquals(Boolean.TRUE, view.isVisible("ofaudit"));
            assertFalse(view.isVisible("exaudit"));
            assertFalse(view.isVisible("ofsubmit"));
        } finally {
            RequestContext.get().setCurrUserId(self);
        }
    }
}
