/*
 * Imports estimate templates whose equipment type is given by model number plus an optional group
 * column, where two models share one number.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Importer;

class WorkHourTemplateModelImportPluginTest {

    /**
     * Audits a maintenance model with the number in the group given; both calls below use the same
     * number.
     */
    private static Object model(String number, long group) {
        FormView view = WorkHours.open("mpdm_maintenequipmodel", null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", number);
        view.getModel().setValue("group", group);
        return WorkHours.audit(view);
    }

    /**
     * Reads the equipment type stored on the template with the number.
     */
    private static Object equipmentType(String number) {
        return QueryServiceHelper.queryOne("pmpd_estimate_workhour", "equipmenttype",
                new QFilter("number", "=", number).toArray()).get("equipmenttype");
    }

    @Test
    void importedTemplatesFindTheirEquipmentTypeInTheGroupGiven() {
        Object l1 = model("WTI-M", 1539702903093082112L);
        Object l2 = model("WTI-M", 1539703538169428992L);
        // Tab-separated rows: the header, then a row with no group, one with group L1 and one with
        // L3; the last argument selects new records.
        ImportLogger logger = Importer.run("pmpd_estimate_workhour", Arrays.asList(
                "number\tname\tequipmenttype.number\tequipmenttype.group",
                "WTI-T1\tWTI-T1\tWTI-M\t",
                "WTI-T2\tWTI-T2\tWTI-M\tL1",
                "WTI-T3\tWTI-T3\tWTI-M\tL3"), null, "new");

        // With no group the second model is taken and L1 picks the first; the L3 row is the one
        // failure, logged with the group and the model number.
        assertEquals(l2, equipmentType("WTI-T1"));
        assertEquals(l1, equipmentType("WTI-T2"));
        assertEquals(1, logger.getFailCount());
        assertTrue(logger.getLines().toString().contains("通过层级类型：L3未到检修型号：WTI-M。"), logger.getLines().toString());
    }
}
