/*
 * Imports application bills through the platform importer and checks that model numbers in the
 * entry columns resolve only within the level group given beside them. A line with an empty billno
 * adds a further entry to the bill above it, and one failed line keeps its whole bill from being
 * saved.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Importer;

class ApplicationModelImportPluginTest {

    @Test
    void entryModelNumbersResolveWithinTheirLevel() {
        Host.boot();
        // Each model record is created with a fixed id, so the queried entry values can be
        // compared straight against these returned values.
        Object l1 = ResourcePlanModelImportPluginTest.model("mpdm_maintenequipmodel", "AMI-M1", 1539702903093082112L);
        Object engine = ResourcePlanModelImportPluginTest.model("mpdm_engineequipmodel", "AMI-E1", 1547003402418962432L);
        ImportLogger logger = Importer.run("pmpd_approachapplication", Arrays.asList(
                "billno\tentryentity.fixmodel.number\tentryentity.fixmodel.group\tentryentity.engmodel.number\tentryentity.engmodel.group",
                "AMI-1\tAMI-M1\tL1\tAMI-E1\tL2",
                "\tAMI-M1\tL1\t\t",
                "AMI-2\tAMI-M1\tL1\tAMI-E1\tL3"), null, "new");

        DynamicObjectCollection rows = QueryServiceHelper.query("pmpd_approachapplication",
                "entryentity.fixmodel fixmodel,entryentity.engmodel engmodel", new QFilter[] {new QFilter("billno", "=", "AMI-1")});
        assertEquals(2, rows.size());
        assertEquals(l1, rows.get(0).get("fixmodel"));
        assertEquals(engine, rows.get(0).get("engmodel"));
        assertEquals(l1, rows.get(1).get("fixmodel"));
        // The header is row 1, so row 4 is the AMI-2 line whose engine AMI-E1 is given with group
        // L3 instead of the L2 it resolved under earlier; the logged failure names that level and
        // number, and no AMI-2 bill is written.
        assertTrue(logger.getLines().contains("row 4: failed: 通过层级类型：L3未找到发动机型号：AMI-E1。"), logger.getLines().toString());
        assertTrue(QueryServiceHelper.query("pmpd_approachapplication", "id", new QFilter[] {new QFilter("billno", "=", "AMI-2")}).isEmpty());
    }
}
