/*
 * Checks the version report list opened from a manage record. The list is built over the sub-entry
 * and shows every change of that manage's reports and none of another's. Clicking a bill number
 * link opens the report for editing. The report helper writes bills straight through the save
 * service, each with one entry row holding one sub-entry per change.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.edit;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class WorkPackageVersionReportListTest {

    /**
     * Saves one report for manage with one sub-entry per change, in order, and returns the pk read
     * after saving.
     */
    static Object report(Object manage, String... changes) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("pmpd_workpack_versionrpt");
        r.set("billno", unique("VR"));
        r.set("executeworkpackmanage", manage);
        DynamicObject row = r.getDynamicObjectCollection("entryentity").addNew();
        for (String change : changes) {
            row.getDynamicObjectCollection("subentryentity").addNew().set("changecontent", change);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r.getPkValue();
    }

    @Test
    void listsEveryChangeOfTheManagesReportsAndOpensTheReportForEditing() {
        Object manage = save("pmpd_exec_workpack_manage");
        Object mine = report(manage, "added card", "removed card");
        // Another manage's report, whose change must stay out of the list.
        report(save("pmpd_exec_workpack_manage"), "elsewhere");
        FormView view = edit("pmpd_exec_workpack_manage", manage, null);
        view.<Toolbar>getControl("toolbar_execute_workpack").itemClick("bar_view_version_report", null);
        ListView list = (ListView) Host.current();

        assertEquals("subentryentity", list.getBillList().getEntryEntity());
        assertEquals(java.util.Arrays.asList("added card", "removed card"), list.getRows().stream()
                .map(r -> r.getString("subentryentity.changecontent")).collect(Collectors.toList()));
        // Both change rows belong to one report, so the set of ids has a single member.
        assertEquals(Collections.singleton(mine), list.getRows().stream().map(r -> r.get("id")).collect(Collectors.toSet()));

        // Row 1 is the second change row, which still belongs to the same report.
        list.getBillList().hyperLinkClick("billno", 1);
        FormView bill = (FormView) Host.current();
        assertEquals("pmpd_workpack_versionrpt", bill.getFormShowParameter().getFormId());
        assertEquals(mine, bill.getModel().getDataEntity().getPkValue());
        // The report opens in edit status, and the host records exactly one open of the report
        // form.
        assertEquals(OperationStatus.EDIT, bill.getStatus());
        assertEquals(1, list.getShown().stream().filter(l -> l.startsWith("opened: pmpd_workpack_versionrpt")).count(), list.getShown().toString());
    }
}
