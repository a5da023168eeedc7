package kd.pmc.pmpd.formplugin.personplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its form, so its job is to be registered there. */
class PersonPlanBarPluginTest {

    @Test
    void isRegisteredOnThePersonPlanList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_personplan");
        assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof PersonPlanBarPlugin));
    }
}
