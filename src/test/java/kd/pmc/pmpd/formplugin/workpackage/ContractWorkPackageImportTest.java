/*
 * Imports contract work packs from tab-separated lines through the import button of the manage
 * form. It checks that each pack joins the manage, that supplement numbers continue per name, and
 * that one import log is listed for the manage.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Importer;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

class ContractWorkPackageImportTest {

    @Test
    void importedPacksJoinTheManageAndCountSupplementsPerName() {
        Object manage = save("pmpd_exec_workpack_manage");
        String known = unique("CWP");
        // An existing pack of the known name already has supplement 2, so imported packs of that
        // name continue from 3.
        save("pmpd_contract_workpack", "name", known, "manageid", manage, "supplement", "2");
        String fresh = unique("NEW");
        // The header line names the pack field and an entry field. Each following line becomes one
        // pack, so four packs are expected.
        List<String> lines = Arrays.asList("name\tentryentity.jobcardtitle",
                known + "\tx", known + "\ty", fresh + "\tz", fresh + "\tw");

        FormView manageView = edit("pmpd_exec_workpack_manage", manage, null);
        manageView.<Toolbar>getControl("toolbar_contract_workpack").itemClick("bar_import_contractpkg", null);
        FormView importForm = Host.current();
        // The import target list comes from the listName custom parameter of the import form, and
        // "new" is passed as the mode.
        Importer.run("pmpd_contract_workpack", lines, importForm.getFormShowParameter().getCustomParam("listName"), "new");
        importForm.close();

        List<String> rows = QueryServiceHelper.query("pmpd_contract_workpack", "name, supplement, version",
                new QFilter[] {new QFilter("manageid", "=", manage), new QFilter("version", "=", "0")}, "id").stream()
                .map(r -> r.getString("name") + "/" + r.getString("supplement")).collect(Collectors.toList());
        // The known name continues at 3 and 4 after the stored 2, while the new name starts at 0.
        // The query keeps only version 0 packs of this manage, in id order.
        assertEquals(Arrays.asList(known + "/3", known + "/4", fresh + "/0", fresh + "/1"), rows);

        manageView.<Toolbar>getControl("toolbar_contract_workpack").itemClick("bar_view_contractworkpkg_importdetails", null);
        List<DynamicObject> logs = ((ListView) Host.current()).getRows();
        // The single log row carries the title built by WorkPackImportUtils for the manage and
        // records the contract pack as its source object.
        assertEquals(1, logs.size());
        assertEquals(WorkPackImportUtils.buildImportFormTitle("工作包", manage), logs.get(0).getString("name"));
        assertEquals("pmpd_contract_workpack", logs.get(0).getString("sourceobj"));
    }
}
