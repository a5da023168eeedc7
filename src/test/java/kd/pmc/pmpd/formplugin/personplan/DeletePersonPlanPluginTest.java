package kd.pmc.pmpd.formplugin.personplan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class DeletePersonPlanPluginTest {

    @Test
    void okButtonIsHeardButDeletesNothingAndKeepsTheDialogOpen() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_personplan_delete");
        FormView view = Host.open(p, null);

        view.<Control>getControl("btnok").click();

        assertFalse(view.isClosed());
        assertTrue(view.getShown().isEmpty(), view.getShown().toString());
    }
}
