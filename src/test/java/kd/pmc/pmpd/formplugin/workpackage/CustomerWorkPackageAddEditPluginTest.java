package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.load;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CustomerWorkPackageAddEditPluginTest {

    @Test
    void packagesAddedThroughTheTypedFormsAreCustomerWorkPackages() {
        Object repair = save("pmpd_customer_wkpkg_of", "billno", unique("OF"), "workpkgname", "Repair", "workpkgtype", "1");
        Object returned = save("pmpd_customer_wkpkg_ex", "billno", unique("EX"), "workpkgname", "Return", "workpkgtype", "2");
        assertEquals("Repair", load("pmpd_customer_wkpkg_model", repair).getString("workpkgname"));
        assertEquals("2", load("pmpd_customer_wkpkg_model", returned).getString("workpkgtype"));
    }
}
