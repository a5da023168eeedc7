/*
 * Imports execute work packs through the stubbed importer and checks that each imported pack is
 * tied to the manage record whose id is carried in the import form title. With a plain title that
 * carries no manage id, the import fails and no pack is saved.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Importer;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

class ExecuteWorkPackageImportTest {

    @Test
    void importedPacksBelongToTheManageOfTheImportOrNoneIsSaved() {
        Object manage = save("pmpd_exec_workpack_manage");
        String name = unique("EWP");
        // The file puts 1 in the manageid column and manuadd in source; the test expects manageid
        // to be replaced by the id from the title and source to be replaced by import.
        List<String> lines = Arrays.asList("name\tsource\tmanageid", name + "\tmanuadd\t1");

        Importer.run("pmpd_exec_workpack", lines, WorkPackImportUtils.buildImportFormTitle("工作包", manage), "new");
        DynamicObject pack = QueryServiceHelper.queryOne("pmpd_exec_workpack", "manageid, source",
                new QFilter[] {new QFilter("name", "=", name)});
        assertEquals(manage, pack.getLong("manageid"));
        assertEquals("import", pack.getString("source"));

        String lost = unique("EWP");
        // A bare title without a manage id is expected to log a failure whose text mentions
        // failing to get an ID, so no pack with the lost name reaches the database.
        ImportLogger logger = Importer.run("pmpd_exec_workpack", Arrays.asList("name", lost), "工作包", "new");
        assertTrue(logger.getFailCount() > 0);
        assertTrue(logger.getLines().stream().anyMatch(l -> l.contains("的ID失败。")), logger.getLines().toString());
        assertFalse(QueryServiceHelper.exists("pmpd_exec_workpack", new QFilter[] {new QFilter("name", "=", lost)}));
    }
}
