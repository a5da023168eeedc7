package kd.pmc.pmpd.formplugin.base;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/**
 * The grant and the gantt mapping the quick definition of resource plans needs. Its source hides the customer;
 * the approach time is required only while a test asks for it, since the quick definition marks it required on
 * the resource plan's own field, which every later resource plan form of the run would then need.
 */
final class QuickDefinition {

    private QuickDefinition() {
    }

    static synchronized void grantAndMap() {
        Host.boot();
        if (QueryServiceHelper.exists("msplan_gemapping", new QFilter[] {new QFilter("number", "=", "RPQ-MAP")})) {
            return;
        }
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        grant.set("number", "RPQ-GRANT");
        grant.set("user", RequestContext.get().getCurrUserId());
        grant.set("org", RequestContext.get().getOrgId());
        grant.set("app", "pmpd");
        grant.set("entity", "pmpd_resourceplan");
        grant.set("permitem", "47156aff000000ac");
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("msplan_gantt_source");
        source.set("number", "RPQ-SOURCE");
        DynamicObject hidden = source.getDynamicObjectCollection("qfiledentryentity").addNew();
        hidden.set("fieldflag", "customer");
        hidden.set("hidecol", Boolean.TRUE);
        DynamicObject required = source.getDynamicObjectCollection("qfiledentryentity").addNew();
        required.set("fieldflag", "estiapproachtime");
        required.set("requireditem", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {grant, source});
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("msplan_gemapping");
        mapping.set("number", "RPQ-MAP");
        mapping.set("modelentity", "pmpd_resourceplan");
        mapping.set("datasource", source.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    /** Makes the gantt source require the approach time, or no longer. */
    static void requireApproachTime(boolean required) {
        grantAndMap();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("msplan_gantt_source", "id",
                new QFilter[] {new QFilter("number", "=", "RPQ-SOURCE")}).get("id"), "msplan_gantt_source");
        source.getDynamicObjectCollection("qfiledentryentity").get(1).set("requireditem", required);
        SaveServiceHelper.save(new DynamicObject[] {source});
    }
}
