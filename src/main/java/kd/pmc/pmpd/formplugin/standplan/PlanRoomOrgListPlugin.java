/*
 * Org list for plan rooms built on the resource workbench org list, with afterCreateNewData only
 * storing a JSON list of org.name as the needFilterFields entry in the page cache.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.pmc.pmpd.formplugin.workbench.ResourceWorkBenchOrgListPlugin;

public class PlanRoomOrgListPlugin extends ResourceWorkBenchOrgListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("needFilterFields", SerializationUtils.toJsonString(Collections.singletonList("org.name")));
    }
}
