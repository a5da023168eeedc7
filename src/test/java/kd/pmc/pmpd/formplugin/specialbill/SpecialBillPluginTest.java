/*
 * Tests the special bill's contract fields and validity dates, using sales contracts that contract
 * creates through their own form. Checking iscontract must make the contract number mandatory. The
 * picker opened from that field must omit an unaudited contract and one of status C, fill the
 * contract key, number and name from the chosen one, and return only a single chosen row. The
 * begin and end dates must bound each other.
 */
package kd.pmc.pmpd.formplugin.specialbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class SpecialBillPluginTest {

    /**
     * When audit is false the contract is only saved, so it stays unaudited; the key is read after
     * close, from the view's model.
     */
    private static Object contract(String billNo, String name, boolean audit, String validStatus) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("conm_salcontractf7");
        FormView view = Host.open(p, null);
        view.getModel().setValue("billno", billNo);
        view.getModel().setValue("name", name);
        view.getModel().setValue("validstatus", validStatus);
        assertTrue(view.invokeOperation("save").isSuccess());
        if (audit) {
            assertTrue(view.invokeOperation("submit").isSuccess());
            assertTrue(view.invokeOperation("audit").isSuccess());
        }
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    @Test
    void aContractPickedFromTheValidAuditedOnesFillsTheBill() {
        Object valid = contract("SB-CT-1", "Valid contract", true, "B");
        contract("SB-CT-2", "Draft contract", false, "B");
        contract("SB-CT-3", "Expired contract", true, "C");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_specialbill");
        FormView view = Host.open(p, null);
        IDataModel m = view.getModel();

        m.setValue("iscontract", true);
        // The mi flag in the contractno metadata turns true once iscontract is checked, and save
        // then fails while no contract is set.
        assertEquals(Boolean.TRUE, view.getControlMetadata("contractno").get("mi"));
        assertFalse(view.invokeOperation("save").isSuccess());

        view.<Control>getControl("contractno").click();
        ListView picker = (ListView) Host.current();
        List<String> offered = picker.getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        assertTrue(offered.contains("SB-CT-1"), offered.toString());
        assertFalse(offered.contains("SB-CT-2") || offered.contains("SB-CT-3"), offered.toString());
        // Selecting by bill number and returning the row fills three fields of the bill from that
        // contract.
        picker.select("SB-CT-1");
        picker.returnSelectedRows();

        assertEquals(valid, m.getValue("contract"));
        assertEquals("SB-CT-1", m.getValue("contractno"));
        assertEquals("Valid contract", m.getValue("contractname"));
        assertTrue(view.invokeOperation("save").isSuccess(), view.getShown().toString());

        // Clearing the number resets the contract to 0L and the name to null, not to an empty
        // string.
        m.setValue("contractno", "");
        assertEquals(0L, m.getValue("contract"));
        assertEquals(null, m.getValue("contractname"));
    }

    @Test
    void theContractPickerTakesOneChosenContract() {
        contract("SB-CT-4", "First contract", true, "B");
        contract("SB-CT-5", "Second contract", true, "B");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_specialbill");
        FormView view = Host.open(p, null);
        view.getModel().setValue("iscontract", true);
        view.<Control>getControl("contractno").click();
        ListView picker = (ListView) Host.current();

        // Returning with no rows chosen, and again with two, leaves the picker open, and the
        // bill's number stays empty.
        picker.returnSelectedRows();
        assertFalse(picker.isClosed());
        picker.select("SB-CT-4", "SB-CT-5");
        picker.returnSelectedRows();
        assertFalse(picker.isClosed());
        assertEquals("", view.getModel().getValue("contractno"));
    }

    @Test
    void theValidityDatesBoundEachOther() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_specialbill");
        FormView view = Host.open(p, null);
        // Each date becomes the other field's bound: the end date becomes the begin field's
        // maxdate, and the begin date becomes the end field's mindate.
        view.getModel().setValue("supenddate", "2024-06-30");
        assertEquals(view.getModel().getValue("supenddate"), view.getControlMetadata("supbegindate").get("maxdate"));
        view.getModel().setValue("supbegindate", "2024-06-01");
        assertEquals(view.getModel().getValue("supbegindate"), view.getControlMetadata("supenddate").get("mindate"));
    }
}
