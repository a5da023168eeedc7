/*
 * Opens the pmps_cluemanagerorg list through the stub host and checks that its new, edit and
 * delete buttons are reported as explicitly hidden (Boolean.FALSE, not null).
 */
package kd.pmc.pmps.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ClueManagerListPluginTest {

    @Test
    void clueManagerListHidesNewEditAndDeleteButtons() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmps_cluemanagerorg");
        ListView view = (ListView) Host.open(p, null);

        assertEquals(Boolean.FALSE, view.isVisible("btnnew"));
        assertEquals(Boolean.FALSE, view.isVisible("btnedit"));
        assertEquals(Boolean.FALSE, view.isVisible("btndel"));
    }
}
