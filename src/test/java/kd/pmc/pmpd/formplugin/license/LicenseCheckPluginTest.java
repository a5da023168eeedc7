/*
 * Opening the pmpd_milestonetpl list is refused with a licence message. The view ends closed with
 * its plug-ins still loaded, and the refusal text names the form id.
 */
package kd.pmc.pmpd.formplugin.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class LicenseCheckPluginTest {

    @Test
    void baseDataListIsRefusedWithTheLicenceMessage() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pmpd_milestonetpl");

        FormView view = Host.open(parameter, null);

        assertTrue(view.isClosed());
        assertFalse(view.getPlugins().isEmpty());
        assertTrue(view.getRefusal().contains("pmpd_milestonetpl"), view.getRefusal());
        // The refusal is the first message shown, prefixed with refused:.
        assertEquals("refused: " + view.getRefusal(), view.getShown().get(0));
    }
}
