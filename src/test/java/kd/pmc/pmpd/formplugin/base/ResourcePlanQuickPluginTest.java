/*
 * Clicks the "fastdefined" item of the resource plan list and checks two outcomes. Without a
 * version, the click opens pmpd_resourceplan_fd as a child of the list, tagged with the bill form
 * id. With a version id that names no stored version, it shows an error and opens nothing.
 * planList is also used by ResourcePlanQuickEditPluginTest.
 */
package kd.pmc.pmpd.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

class ResourcePlanQuickPluginTest {

    /**
     * The versionId is passed as a custom parameter; null means no version.
     */
    static ListView planList(String versionId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmpd_resourceplan");
        p.setCustomParam("versionId", versionId);
        return (ListView) Host.open(p, null);
    }

    @Test
    void fastDefinedOpensTheQuickDefinitionForTheList() {
        QuickDefinition.grantAndMap();
        ListView list = planList(null);

        list.<Toolbar>getControl("toolbarap").itemClick("fastdefined", "fastdefined");

        FormView quick = Host.current();
        assertEquals("pmpd_resourceplan_fd", quick.getFormShowParameter().getFormId());
        assertEquals("pmpd_resourceplan", quick.getFormShowParameter().getCustomParam("billFormTag"));
        assertEquals(list, quick.getParentView());
    }

    @Test
    void aDeletedVersionCannotBeQuickDefined() {
        QuickDefinition.grantAndMap();
        // "987654321" names no saved version, and the click must treat it as deleted.
        ListView list = planList("987654321");

        list.<Toolbar>getControl("toolbarap").itemClick("fastdefined", "fastdefined");

        assertTrue(list.getShown().contains("error: 当前版本已删除，无法快速定义。"), list.getShown().toString());
        // No shown entry starts with "opened:", which means no form was opened.
        assertTrue(list.getShown().stream().noneMatch(s -> s.startsWith("opened:")), list.getShown().toString());
    }
}
