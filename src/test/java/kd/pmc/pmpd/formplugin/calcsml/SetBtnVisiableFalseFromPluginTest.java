/*
 * Opens the specification through the billno hyperlink in the calculation form's mappings grid.
 * The test checks that the same record comes up in view status with its new, delete, modify and
 * submit buttons hidden.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class SetBtnVisiableFalseFromPluginTest {

    @Test
    void theReferenceOpenedFromTheCalculationCanOnlyBeViewed() {
        Object customer = SimilarProjects.customer("sbv-c");
        Object spec = SimilarProjects.spec("SBV-S", customer);
        FormView calc = SimilarProjects.openCalc(spec);

        // Row 0 is the mapping row that the calculation form fills from the specification it was
        // opened for.
        calc.<EntryGrid>getControl("mappings").hyperLinkClick("billno", 0);
        FormView bill = Host.current();
        assertEquals(spec, bill.getModel().getDataEntity().getPkValue());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        // Each hidden button is passed as the assertion message, so a failure names the button
        // that stayed visible.
        for (String button : new String[] {"bar_new", "bar_del", "bar_modify", "bar_submit"}) {
            assertFalse(bill.isVisible(button), button);
        }
    }
}
