/*
 * Checks on a new clue-claim form that the customer type switches which customer field is shown
 * and flagged mi, and that picking a customer record copies its name into custbigname.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ClueBusinessProjectControlEditPluginTest {

    @Test
    void customerTypeSwitchesTheRequiredCustomerFieldAndCustomerFillsTheBigName() {
        long customer = ClueFixtures.save("bd_customer", "number", "cbp-cust", "name", "Claim Customer");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_clueget");
        FormView view = Host.open(p, null);

        // Type B hides the custname lookup and shows custbigname, with the mi flag set in that
        // control's metadata.
        view.getModel().setValue("custtype", "B");
        assertEquals(Boolean.FALSE, view.isVisible("custname"));
        assertEquals(Boolean.TRUE, view.isVisible("custbigname"));
        assertEquals(Boolean.TRUE, view.getControlMetadata("custbigname").get("mi"));

        // Type A shows the lookup and flags it mi instead, and the chosen customer's name lands in
        // custbigname.
        view.getModel().setValue("custtype", "A");
        view.getModel().setValue("custname", customer);
        assertEquals(Boolean.TRUE, view.isVisible("custname"));
        assertEquals(Boolean.TRUE, view.getControlMetadata("custname").get("mi"));
        assertEquals("Claim Customer", view.getModel().getValue("custbigname"));
    }
}
