/*
 * Checks that importing resource-plan rows whose workdetail cell lists work-detail numbers joined
 * by "+" builds a work scope on the plan. workDetails seeds two details and one category bound to
 * both. The test then runs the importer on a header line and two tab-separated rows. It queries
 * the saved plan and loads its scope to compare content, status and category entries. A row naming
 * an unknown detail must fail with a logged message and leave no plan behind.
 */
package kd.pmc.pmpd.formplugin.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Importer;

class ResourcePlanImportPluginTest {

    /**
     * Boots the host, saves two work details, and then saves a category whose detailentry rows
     * point at both. The details are saved first so their primary keys exist when the category
     * references them. Returns the keys as {first, second, category}; for example, prefix "RPWI"
     * gives numbers RPWI-D1, RPWI-D2 and RPWI-C.
     */
    static Object[] workDetails(String prefix) {
        Host.boot();
        DynamicObject first = BusinessDataServiceHelper.newDynamicObject("mpdm_workscopedetail");
        first.set("number", prefix + "-D1");
        first.set("name", "Wheels");
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("mpdm_workscopedetail");
        second.set("number", prefix + "-D2");
        second.set("name", "Brakes");
        SaveServiceHelper.save(new DynamicObject[] {first, second});
        DynamicObject category = BusinessDataServiceHelper.newDynamicObject("mpdm_workcategory");
        category.set("number", prefix + "-C");
        category.set("name", "Landing gear");
        category.getDynamicObjectCollection("detailentry").addNew().set("workdetail", first.getPkValue());
        category.getDynamicObjectCollection("detailentry").addNew().set("workdetail", second.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {category});
        return new Object[] {first.getPkValue(), second.getPkValue(), category.getPkValue()};
    }

    @Test
    void workDetailNumbersBecomeAWorkScopeOfThePlan() {
        Object[] ids = workDetails("RPWI");
        // Line one is the header and each later line is one row, so the importer reports the
        // RPWI-2 line as row 3.
        List<String> lines = Arrays.asList(
                "billno\tworkdetail",
                "RPWI-1\tRPWI-D1+RPWI-D2",
                "RPWI-2\tRPWI-D1+RPWI-DX");

        ImportLogger logger = Importer.run("pmpd_resourceplan", lines, null, "new");

        DynamicObject plan = QueryServiceHelper.queryOne("pmpd_resourceplan", "workscope",
                new QFilter[] {new QFilter("billno", "=", "RPWI-1")});
        // The logger's lines are the assertion message, so a failed import shows the reason it was
        // rejected.
        assertNotNull(plan, logger.getLines().toString());
        DynamicObject scope = BusinessDataServiceHelper.loadSingle(plan.get("workscope"), "mpdm_workscopeins");
        // The detail names are joined with "/" in the order their numbers appear in the imported
        // cell.
        assertEquals("Wheels/Brakes", scope.getString("contentdetail"));
        assertEquals("C", scope.getString("status"));
        DynamicObjectCollection categories = scope.getDynamicObjectCollection("workcategory");
        assertEquals(1, categories.size());
        // ids[2] is the category key; both details belong to it, so a single category row holds
        // two detail rows.
        assertEquals(ids[2], categories.get(0).get("workcate_id"));
        assertEquals(2, categories.get(0).getDynamicObjectCollection("workdetail").size());
        assertTrue(logger.getLines().contains("row 3: failed: 工作内容明细：RPWI-DX 不存在或无效或没有绑定工作内容类别。"), logger.getLines().toString());
        // The failed row must not have saved a partial plan under its bill number.
        assertTrue(QueryServiceHelper.query("pmpd_resourceplan", "id", new QFilter[] {new QFilter("billno", "=", "RPWI-2")}).isEmpty());
    }
}
