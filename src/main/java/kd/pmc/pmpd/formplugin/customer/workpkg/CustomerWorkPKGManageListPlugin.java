/*
 * Reloads the billlistap list control whenever a bill opened from this list is closed.
 */
package kd.pmc.pmpd.formplugin.customer.workpkg;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 客户-工包通用列表插件
 */
public class CustomerWorkPKGManageListPlugin extends AbstractListPlugin {
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }

    /**
     * Runs as the bill-closed callback. refreshData reloads billlistap's rows while the list view
     * stays open.
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        BillList bl=(BillList)this.getView().getControl("billlistap");
        bl.refreshData();
    }
}
