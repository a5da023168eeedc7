/*
 * Saves a customer work-package header directly and opens its list. The test edits the bill opened
 * from the billno link and expects the list to keep the old value while the bill is open, then
 * show the new value after the bill closes.
 */
package kd.pmc.pmpd.formplugin.customer.workpkg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class CustomerWorkPKGManageListPluginTest {

    @Test
    void theListShowsWhatWasSavedInABillOpenedFromIt() {
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("pmpd_customer_workpkg_ma");
        // The nanoTime suffix keeps the bill number distinct from those of earlier runs in the
        // same store.
        String billNo = "CWM-LIST-" + System.nanoTime();
        header.set("billno", billNo);
        header.set("desc", "before");
        SaveServiceHelper.save(new DynamicObject[] {header});
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_customer_workpkg_ma");
        ListView list = (ListView) Host.open(p, null);
        int row = rowOf(list, header.getPkValue());

        list.getBillList().hyperLinkClick("billno", row);
        FormView bill = (FormView) Host.current();
        bill.getModel().setValue("desc", "after");
        assertTrue(bill.invokeOperation("save").isSuccess());
        // The row is read while the bill is still open, so it still holds the value it was listed
        // with.
        assertEquals("before", list.getRows().get(row).getString("desc"));
        bill.close();
        // The row is found again by key rather than by the earlier index, since the list is read
        // anew after the close.
        assertEquals("after", list.getRows().get(rowOf(list, header.getPkValue())).getString("desc"));
    }

    /**
     * Scans the rows and compares the ids as strings, so a Long key matches an id held as another
     * type. It fails with an AssertionError when the key is not listed.
     */
    static int rowOf(ListView list, Object pk) {
        for (int i = 0; i < list.getRows().size(); i++) {
            if (String.valueOf(pk).equals(String.valueOf(list.getRows().get(i).get("id")))) {
                return i;
            }
        }
        throw new AssertionError(pk + " not listed");
    }
}
