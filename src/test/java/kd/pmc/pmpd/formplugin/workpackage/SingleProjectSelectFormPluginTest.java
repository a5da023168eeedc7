/*
 * Checks the single project dialog: it starts on the given project, and its lookup offers only the
 * projects linked to the given equipment, the current one included. OK returns the chosen project
 * id.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.save;
import static kd.pmc.pmpd.formplugin.workpackage.WorkPackData.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class SingleProjectSelectFormPluginTest {

    @Test
    void startsAtTheGivenProjectAndOffersTheProjectsOfTheUnit() {
        Object unit = save("mpdm_materialmtcinfo", "number", unique("eq"), "name", "Unit");
        Object current = save("pmpd_project", "number", unique("p"), "name", "Current", "devices", unit);
        Object next = save("pmpd_project", "number", unique("p"), "name", "Next", "devices", unit);
        // Not linked to the unit, so it must stay out of the offered list.
        save("pmpd_project", "number", unique("p"), "name", "Elsewhere");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_singleproject_select");
        p.setCustomParam("projectId", current);
        p.setCustomParam("equipmentId", unit);
        FormView view = Host.open(p, null);

        assertEquals(current, view.getModel().getValue("project_id"));
        List<Object> offered = view.f7("project", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Both projects of the unit are offered, current first; Elsewhere is absent.
        assertEquals(Arrays.asList(current, next), offered);
        view.f7Select(next);
        view.getControl("btnok").click();
        assertEquals(next, view.getReturnData());
    }
}
