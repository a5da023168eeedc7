/*
 * Tests the match-condition dialog of the hour-estimate bill. The flags checked there decide which
 * template fields must equal the bill's when templates are picked, and the flags are saved and
 * shown again on the next opening. The templates are audited with a customer and a trt, and the
 * bill gets the same customer and trt.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

class MatchConditionConfigPluginTest {

    /**
     * Creates and audits a template with the given customer and trt 37.5; stage templates also get
     * stage 1.
     */
    private static Object template(String form, String number, Object customer) {
        FormView view = WorkHours.template(form, number);
        view.getModel().setValue("customer", customer);
        view.getModel().setValue("trt", "37.5");
        if ("pmpd_stage_workhour".equals(form)) {
            view.getModel().setValue("stage", 1);
        }
        return WorkHours.audit(view);
    }

    private static FormView conditions(FormView bill) {
        bill.<Toolbar>getControl("tbmain").itemClick("bar_match", "bar_match");
        return Host.current();
    }

    @Test
    void keepsTheConditionsAndMatchesTheTemplatesByThem() {
        Object customer = WorkHours.base("bd_customer", "EMC-CUST1");
        // T0 differs only in its customer, so matching on customer must reject it. The stage
        // template has no customer.
        template("pmpd_estimate_workhour", "EMC-T0", WorkHours.base("bd_customer", "EMC-CUST2"));
        Object estimate = template("pmpd_estimate_workhour", "EMC-T1", customer);
        Object stage = template("pmpd_stage_workhour", "EMC-S1", null);
        FormView bill = WorkHours.estimateBill("EMC-B1", null);
        bill.getModel().setValue("customer", customer);
        bill.getModel().setValue("trt", "37.5");

        FormView dialog = conditions(bill);
        // strt is checked while scustomer stays off, as the stored record confirms later.
        dialog.getModel().setValue("customer", true);
        dialog.getModel().setValue("trt", true);
        dialog.getModel().setValue("strt", true);
        dialog.<Control>getControl("btnok").click();

        // OK fills in both templates from the conditions.
        assertEquals(estimate, ((DynamicObject) bill.getModel().getValue("estimate_workhour")).getPkValue());
        assertEquals(stage, ((DynamicObject) bill.getModel().getValue("stage_workhour")).getPkValue());
        // The estimate_workhour F7 is filtered by the same conditions, so among this test's
        // templates only T1 is offered.
        List<String> offered = bill.f7("estimate_workhour", -1).stream().map(t -> t.getString("number"))
                .filter(n -> n.startsWith("EMC-")).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("EMC-T1"), offered);

        // The flags are saved to the pmpd_matchcondition record with this fixed id, which is read
        // back here.
        DynamicObject stored = QueryServiceHelper.queryOne("pmpd_matchcondition", "customer, trt, scustomer",
                new QFilter("id", "=", 1571763792369512448L).toArray());
        assertTrue(stored.getBoolean("customer") && stored.getBoolean("trt") && !stored.getBoolean("scustomer"));
        // Reopening the dialog loads the saved flags: strt is true, and schecktype, which was
        // never set, is false.
        FormView again = conditions(bill);
        assertEquals(Boolean.TRUE, again.getModel().getValue("strt"));
        assertEquals(Boolean.FALSE, again.getModel().getValue("schecktype"));
    }
}
