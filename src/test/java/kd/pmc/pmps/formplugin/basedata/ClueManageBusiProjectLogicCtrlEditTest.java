/*
 * Checks two behaviours on a new pmps_clue form. The saleorg lookup offers only organizations
 * saved with fissale true, and choosing a type-A customer copies that customer's name into
 * custbigname.
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ClueManageBusiProjectLogicCtrlEditTest {

    @Test
    void clueOffersOnlySalesOrgsAndTakesTheCustomersNameAsBigName() {
        // Only the first org sets fissale. The plant org leaves the flag at its default, so it
        // must be missing from the lookup while the sales org is present.
        long sales = ClueFixtures.save("bos_org", "number", "cbl-sale", "name", "Sales org", "fissale", true);
        long plant = ClueFixtures.save("bos_org", "number", "cbl-plant", "name", "Plant org");
        long customer = ClueFixtures.save("bd_customer", "number", "cbl-cust", "name", "Logic Customer");

        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_clue");
        FormView view = Host.open(p, null);
        // f7 returns the records the lookup offers for row 0, turned here into pks for comparison
        // with the saved ones.
        List<Object> offered = view.f7("saleorg", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(sales) && !offered.contains(plant), offered.toString());

        view.getModel().setValue("custtype", "A");
        view.getModel().setValue("custname", customer);
        assertEquals("Logic Customer", view.getModel().getValue("custbigname"));
    }
}
