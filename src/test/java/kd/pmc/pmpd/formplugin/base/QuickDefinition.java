package kd.pmc.pmpd.formplugin.base;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** The grant and the gantt mapping the quick definition of resource plans needs. */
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
        required.set("requireditem", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {grant, source});
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("msplan_gemapping");
        mapping.set("number", "RPQ-MAP");
        mapping.set("modelentity", "pmpd_resourceplan");
        mapping.set("datasource", source.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }
}
