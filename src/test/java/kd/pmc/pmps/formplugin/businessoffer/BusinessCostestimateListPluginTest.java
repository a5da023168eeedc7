package kd.pmc.pmps.formplugin.businessoffer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.pmc.pmps.formplugin.PmpsRecords;

class BusinessCostestimateListPluginTest {

    @Test
    void listShowsTheSavedEstimates() {
        String billno = PmpsRecords.unique("CE-LIST");
        PmpsRecords.run(PmpsRecords.newBill("pmps_biscostestimate", "billno", billno), "save");

        ListView list = PmpsRecords.list("pmps_biscostestimate");

        assertTrue(list.getPlugins().stream().anyMatch(p -> p instanceof BusinessCostestimateListPlugin));
        assertTrue(list.getRows().stream().anyMatch(r -> billno.equals(r.getString("billno"))));
    }
}
