/*
 * Drives the application import with work-detail columns and checks the work-scope record that
 * each imported entry gets. The first test shows that details joined by "+" become one scope whose
 * content detail joins their names with "/", and that one bad detail drops the whole bill it
 * belongs to. The second test saves a scope under another combination type, then re-imports in
 * override mode to see that the same scope is rewritten in that type.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Importer;

class ApplicationWorkScopeImportPluginTest {

    @Test
    void eachEntryGetsAWorkScopeAndOneBadEntryDropsTheBill() {
        // Seeds the shared work details for prefix AWI; the names Wheels and Brakes asserted below
        // come from that seeding.
        ResourcePlanImportPluginTest.workDetails("AWI");
        ImportLogger logger = Importer.run("pmpd_approachapplication", Arrays.asList(
                "billno\tentryentity.resourceplanno\tentryentity.workdetail",
                "AWI-1\tP1\tAWI-D1",
                "\tP2\tAWI-D1+AWI-D2",
                "AWI-2\tP3\tAWI-D2",
                "\tP4\tAWI-NONE"), null, "new");

        DynamicObjectCollection rows = QueryServiceHelper.query("pmpd_approachapplication",
                "entryentity.workscope workscope", new QFilter[] {new QFilter("billno", "=", "AWI-1")}, "entryentity.seq");
        assertEquals(2, rows.size());
        DynamicObject first = BusinessDataServiceHelper.loadSingle(rows.get(0).get("workscope"), "mpdm_workscopeins");
        DynamicObject second = BusinessDataServiceHelper.loadSingle(rows.get(1).get("workscope"), "mpdm_workscopeins");
        assertEquals("Wheels", first.getString("contentdetail"));
        assertEquals("Wheels/Brakes", second.getString("contentdetail"));
        // The AWI-2 line on row 4 is valid on its own, yet the bad detail on row 5 fails that
        // bill, so no AWI-2 record exists at all.
        assertTrue(logger.getLines().contains("row 5: failed: 工作内容明细：AWI-NONE 不存在或无效或没有绑定工作内容类别。"), logger.getLines().toString());
        assertTrue(QueryServiceHelper.query("pmpd_approachapplication", "id", new QFilter[] {new QFilter("billno", "=", "AWI-2")}).isEmpty());
        // Opening the bill list confirms the saved AWI-1 bill is also visible through the list
        // view, not only through a query.
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("pmpd_approachapplication");
        assertTrue(((ListView) Host.open(list, null)).getRows().stream().anyMatch(r -> "AWI-1".equals(r.getString("billno"))));
    }

    @Test
    void anOverrideImportRewritesTheEntrysWorkScopeInItsOwnCombinationType() {
        ResourcePlanImportPluginTest.workDetails("AWO");
        Importer.run("pmpd_approachapplication", Arrays.asList(
                "billno\tentryentity.resourceplanno\tentryentity.workdetail", "AWO-1\tP1\tAWO-D1"), null, "new");
        DynamicObject entry = QueryServiceHelper.queryOne("pmpd_approachapplication", "entryentity.id id,entryentity.workscope workscope",
                new QFilter[] {new QFilter("billno", "=", "AWO-1")});
        // The scope is changed through its own form and saved, so the override import below meets
        // a scope whose combination type is already B.
        FormView scope = kd.pmc.pmpd.formplugin.workinghours.WorkHours.open("mpdm_workscopeins", entry.get("workscope"));
        scope.getModel().setValue("combotype", "B");
        kd.pmc.pmpd.formplugin.workinghours.WorkHours.run(scope, "save");

        // Passing the existing entry id with mode override updates that entry in place instead of
        // adding a new one; the details are given in reverse order, D2 then D1.
        ImportLogger logger = Importer.run("pmpd_approachapplication", Arrays.asList(
                "billno\tentryentity.id\tentryentity.resourceplanno\tentryentity.workdetail",
                "AWO-1\t" + entry.get("id") + "\tP1\tAWO-D2+AWO-D1"), null, "override");

        DynamicObject rewritten = BusinessDataServiceHelper.loadSingle(entry.get("workscope"), "mpdm_workscopeins");
        assertEquals("B", rewritten.getString("combotype"), logger.getLines().toString());
        // The reversed order shows in the text, with Brakes before Wheels, written in the form
        // expected for type B.
        assertEquals("Landing gear-Brakes/Wheels", rewritten.getString("contentdetail"));
    }
}
