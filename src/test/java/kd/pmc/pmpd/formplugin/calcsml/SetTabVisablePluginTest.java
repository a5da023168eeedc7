/*
 * Starts a calculation so the form opens its log page. The test then checks that the log's title
 * panel is hidden and that the border style of its content panel is set.
 */
package kd.pmc.pmpd.formplugin.calcsml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

class SetTabVisablePluginTest {

    @Test
    void theLogShownInTheCalculationHidesItsTitleAndBorders() {
        Object customer = SimilarProjects.customer("stv-c");
        FormView calc = SimilarProjects.openCalc(SimilarProjects.spec("STV-S", customer));
        calc.invokeOperation("startcaculate");

        // The calculation form keeps the page id of the log it opened under childpageid in its
        // page cache.
        FormView log = Host.view(calc.getPageCache().get("childpageid"));
        assertEquals("pmpd_calcsimilar_log", log.getEntityId());
        assertFalse(log.isVisible("titleapanel"));
        @SuppressWarnings("unchecked")
        Map<String, Object> border = (Map<String, Object>) ((Map<String, Object>) log.getControlMetadata("conentpanel").get("s")).get("b");
        assertEquals("0px solid #ffffff", border.get("l"));
        // Exactly four border entries must be present, not only the left one that is checked by
        // value.
        assertEquals(4, border.size());
    }
}
