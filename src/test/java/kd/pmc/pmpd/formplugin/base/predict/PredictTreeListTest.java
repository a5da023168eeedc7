/*
 * Opens the pmpd_predictrule list and checks that its tree toolbar hides the btnnew, btnedit and
 * btndel buttons.
 */
package kd.pmc.pmpd.formplugin.base.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class PredictTreeListTest {

    @Test
    void theTreeToolbarOffersNoNewEditOrDelete() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_predictrule");
        FormView view = Host.open(p, null);

        assertEquals(Boolean.FALSE, view.isVisible("btnnew"));
        assertEquals(Boolean.FALSE, view.isVisible("btnedit"));
        assertEquals(Boolean.FALSE, view.isVisible("btndel"));
    }
}
