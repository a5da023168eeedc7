package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CustomerWorkPackageEditPluginTest {

    @Test
    void aPackageIsEnteredAndSavedAsTyped() {
        Object pack = save("pmpd_customer_wkpkg_model", "billno", unique("CW"), "workpkgname", "Wheel change", "workpkgtype", "1");
        assertEquals("Wheel change", load("pmpd_customer_wkpkg_model", pack).getString("workpkgname"));
        assertEquals("A", load("pmpd_customer_wkpkg_model", pack).getString("billstatus"));
    }
}
