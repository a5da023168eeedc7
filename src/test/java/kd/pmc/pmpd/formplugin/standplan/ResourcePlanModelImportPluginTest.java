/*
 * Checks how importing resource plans resolves maintenance and engine model numbers, which may
 * repeat across groups, using the optional group column of each model. model saves a model record
 * under a given group id and returns its key, and planField reads one field of the plan with a
 * bill number. Row RPMI-1 leaves fixmodel.group blank, RPMI-2 asks for L3, and RPMI-3 asks for L1,
 * where no model RPMI-M1 exists.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Importer;

class ResourcePlanModelImportPluginTest {

    /**
     * Saves a model whose name repeats its number, with status "C". The same number may be saved
     * under different groups, which is what the import lookup must tell apart.
     */
    static Object model(String entity, String number, long group) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(entity);
        model.set("number", number);
        model.set("name", number);
        model.set("group", group);
        model.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {model});
        return model.getPkValue();
    }

    /**
     * queryOne yields null when no plan has that bill number, so this throws for a row that was
     * not imported.
     */
    static long planField(String billNo, String field) {
        return QueryServiceHelper.queryOne("pmpd_resourceplan", field, new QFilter[] {new QFilter("billno", "=", billNo)}).getLong(field);
    }

    @Test
    void modelNumbersResolveWithinTheirLevelAndL2ByDefault() {
        Host.boot();
        Object l2 = model("mpdm_maintenequipmodel", "RPMI-M1", 1539703538169428992L);
        // Same number as l2 but a different group, so only the group column can pick between them.
        Object l3 = model("mpdm_maintenequipmodel", "RPMI-M1", 1539703862640785408L);
        Object engine = model("mpdm_engineequipmodel", "RPMI-E1", 1547002459732362240L);
        List<String> lines = Arrays.asList(
                "billno\tfixmodel.number\tfixmodel.group\tengmodel.number\tengmodel.group",
                "RPMI-1\tRPMI-M1\t\tRPMI-E1\tL1",
                "RPMI-2\tRPMI-M1\tL3\t\t",
                "RPMI-3\tRPMI-M1\tL1\t\t");

        ImportLogger logger = Importer.run("pmpd_resourceplan", lines, null, "new");

        // The blank group on RPMI-1 resolves to the model saved as l2, not the one saved as l3.
        assertEquals(l2, planField("RPMI-1", "fixmodel"));
        assertEquals(engine, planField("RPMI-1", "engmodel"));
        assertEquals(l3, planField("RPMI-2", "fixmodel"));
        // Only RPMI-3 fails; it is row 4 in the log because the header counts as row 1.
        assertEquals(1, logger.getFailCount(), logger.getLines().toString());
        assertTrue(logger.getLines().contains("row 4: failed: 通过层级类型：L1未到检修型号：RPMI-M1。"), logger.getLines().toString());
        assertTrue(QueryServiceHelper.query("pmpd_resourceplan", "id", new QFilter[] {new QFilter("billno", "=", "RPMI-3")}).isEmpty());
    }
}
