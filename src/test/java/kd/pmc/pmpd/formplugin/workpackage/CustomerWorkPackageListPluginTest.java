package kd.pmc.pmpd.formplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its form, so its job is to be registered there. */
class CustomerWorkPackageListPluginTest {

    @Test
    void isRegisteredOnTheCustomerWorkPackageList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_customer_wkpkg_model");
        assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof CustomerWorkPackageListPlugin));
    }
}
