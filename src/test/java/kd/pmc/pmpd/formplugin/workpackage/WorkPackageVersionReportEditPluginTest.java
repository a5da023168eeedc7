package kd.pmc.pmpd.formplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its form, so its job is to be registered there. */
class WorkPackageVersionReportEditPluginTest {

    @Test
    void isRegisteredOnTheVersionReport() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmpd_workpack_versionrpt");
        assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof WorkPackageVersionReportEditPlugin));
    }
}
