package kd.pmc.pmpd.formplugin.personplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;

/** The plug-in adds nothing to its form, so its job is to be registered there. */
class DeletePersonPlanPluginTest {

    @Test
    void isRegisteredOnTheDeleteDialog() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_personplan_delete");
        assertTrue(Host.open(p, null).getPlugins().stream().anyMatch(pl -> pl instanceof DeletePersonPlanPlugin));
    }
}
