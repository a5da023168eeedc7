/*
 * Checks the sequence dialog: given a minimum and maximum it bounds the sequence field and returns
 * the chosen value on OK, and without them it sends no field metadata.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class SequenceConfigurationFormPluginTest {

    /**
     * Sets both bounds only when min is given, so open(null, null) passes no range.
     */
    private static FormView open(Integer min, Integer max) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmpd_sequence_config");
        if (min != null) {
            p.setCustomParam("minValue", min);
            p.setCustomParam("maxValue", max);
        }
        return Host.open(p, null);
    }

    @Test
    void limitsTheSequenceToTheRowsAndReturnsIt() {
        FormView view = open(1, 4);
        @SuppressWarnings("unchecked")
        Map<String, Object> item = (Map<String, Object>) view.getControlMetadata("sequence").get("item");
        assertEquals(1, item.get("min"));
        assertEquals(4, item.get("max"));
        // The empty tip embeds the bounds, here 1 and 4.
        assertEquals("请输入[1-4]之间的整数", item.get("emptytip"));
        view.getModel().setValue("sequence", 3);
        view.getControl("btnok").click();
        // OK returns the entered integer itself and closes the dialog.
        assertEquals(3, view.getReturnData());
        assertTrue(view.isClosed());

        // Without a range no metadata is pushed for the field, so the read gives null.
        assertNull(open(null, null).getControlMetadata("sequence"));
    }
}
