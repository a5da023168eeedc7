/*
 * Imports a panel comparison table with one panel entry. It checks that the table is tied to the
 * manage whose id the import form title carries, that source becomes import even though the file
 * says manuadd, and that the panel text is kept.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Importer;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

class PanelComparsionTableImportPluginTest {

    @Test
    void importedTablesBelongToTheManageOfTheImport() {
        Object manage = save("pmpd_exec_workpack_manage");
        String billNo = unique("PC");
        // The file has no manageid column, so only the title built by WorkPackImportUtils from the
        // manage id can tie the table to the manage.
        Importer.run("pmpd_panel_comparsion", Arrays.asList("billno\tsource\tentryentity.panel", billNo + "\tmanuadd\tLeft wing"),
                WorkPackImportUtils.buildImportFormTitle("工作包", manage), "new");

        DynamicObject table = QueryServiceHelper.queryOne("pmpd_panel_comparsion", "manageid, source, entryentity.panel",
                new QFilter[] {new QFilter("billno", "=", billNo)});
        assertEquals(manage, table.getLong("manageid"));
        assertEquals("import", table.getString("source"));
        assertEquals("Left wing", table.getString("entryentity.panel"));
    }
}
