/*
 * Checks that the algorithm dialog, opened by calculate on an estimate template, returns the
 * chosen method and closes on OK.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class AlgorithmConfigPluginTest {

    @Test
    void returnsTheChosenMethodAndCloses() {
        FormView template = WorkHours.template("pmpd_estimate_workhour", "ALG-T1");
        // Calculate only opens the dialog once the template has a similar project and has been
        // saved; otherwise it stops with a tip.
        template.getModel().setValue("similarproject", new Object[] {WorkHours.project("ALG-P1", 10)});
        WorkHours.run(template, "save");

        template.<Toolbar>getControl("tbmain").itemClick("bar_calculate", "bar_calculate");
        // The dialog is the view the host shows last.
        FormView dialog = Host.current();
        dialog.getModel().setValue("method", "max");
        dialog.<Control>getControl("btnok").click();

        assertTrue(dialog.isClosed());
        assertEquals("max", dialog.getReturnData());
    }
}
