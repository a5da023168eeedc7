package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its form, so its job is to be registered there. */
class BusinessCostestimateListPluginTest {

    @Test
    void isRegisteredOnTheCostEstimateList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmps_biscostestimate");
        assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof BusinessCostestimateListPlugin));
    }
}
