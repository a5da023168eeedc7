package kd.pmc.pmpd.formplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its forms, so its job is to be registered on both typed package forms. */
class CustomerWorkPackageAddEditPluginTest {

    @Test
    void isRegisteredOnTheRepairAndTheReturnPackageForms() {
        for (String form : new String[] {"pmpd_customer_wkpkg_of", "pmpd_customer_wkpkg_ex"}) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(form);
            assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof CustomerWorkPackageAddEditPlugin), form);
        }
    }
}
