/*
 * List plugin that points its bill list at the subentryentity entry rows and turns a hyperlink
 * click into the modify operation on the current view.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class WorkPackageVersionReportList extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl("billlistap");
        billList.setEntryEntity("subentryentity");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the default hyperlink handling, so only the modify operation below
        // runs.
        args.setCancel(true);
        this.getView().invokeOperation("modify");
    }

}
