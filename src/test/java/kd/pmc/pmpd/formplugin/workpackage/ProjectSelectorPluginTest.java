/*
 * Checks the project selector opened with a manage record and its equipment. Each work package
 * name becomes a row. A row whose pack has a job number line offers no projects and shows a tip,
 * while a free row offers only the other projects linked to the same equipment. The manageId
 * custom parameter ties each saved pack to the manage record. Pressing OK returns a map from pack
 * name to project ids.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.saveWithRows;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class ProjectSelectorPluginTest {

    @Test
    void offersOtherProjectsOfTheUnitExceptForPacksWithWorkOrders() {
        // Unique names keep these rows apart from records saved by other tests.
        String free = unique("FREE");
        String ordered = unique("ORDERED");
        Object equipment = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object projectA = save("pmpd_project", "number", unique("pa"), "name", "A", "devices", equipment);
        Object projectB = save("pmpd_project", "number", unique("pb"), "name", "B", "devices", equipment);
        // Project C has no device link, so it is never offered.
        Object elsewhere = save("pmpd_project", "number", unique("pc"), "name", "C");
        Object manage = save("pmpd_exec_workpack_manage", "equipment", equipment);
        Map<String, Object> params = Collections.singletonMap("manageId", manage);
        save("pmpd_exec_workpack", params, "name", free, "project", projectA);
        // The ordered pack gets one entry row with a job number, which locks its row in the
        // selector.
        saveWithRows("pmpd_exec_workpack", params, new Object[] {"name", ordered}, "entryentity", new Object[] {"jobno", "MO-1"});

        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_project_selector");
        p.getCustomParams().put("executeWorkPackageManageId", manage);
        p.getCustomParams().put("equipmentId", equipment);
        FormView view = Host.open(p, null);
        List<String> names = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("name")).collect(Collectors.toList());
        // Rows are found by name because the test does not fix the row order.
        int orderedRow = names.indexOf(ordered);
        int freeRow = names.indexOf(free);

        // The lookup on the locked row yields no choices and shows a tip instead.
        assertTrue(view.f7("project", orderedRow).isEmpty());
        assertTrue(view.getShown().stream().anyMatch(s -> s.startsWith("tip: ") && s.contains("已生成，不允许修改。")), view.getShown().toString());

        List<Object> offered = view.f7("project", freeRow).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Project A is already the free pack's project, so project B is the only one offered.
        assertEquals(Collections.singletonList(projectB), offered);
        assertTrue(!offered.contains(elsewhere));
        view.f7Select(projectB);
        view.getControl("btnok").click();
        // The result keeps project A and appends the chosen B under the free pack's name; the
        // ordered pack has no entry.
        assertEquals(Collections.singletonMap(free, Arrays.asList(projectA, projectB)), view.getReturnData());
    }
}
