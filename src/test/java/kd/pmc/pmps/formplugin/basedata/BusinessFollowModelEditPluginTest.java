package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its form, so its job is to be registered there. */
class BusinessFollowModelEditPluginTest {

    @Test
    void isRegisteredOnTheFollowUpTemplate() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmps_businessfollow");
        assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof BusinessFollowModelEditPlugin));
    }
}
