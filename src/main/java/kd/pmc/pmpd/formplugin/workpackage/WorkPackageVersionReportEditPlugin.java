/*
 * Bill edit plugin whose listener-registration, toolbar item-click and closed-callback overrides
 * all have empty bodies, so none of these events runs any logic of its own.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public class WorkPackageVersionReportEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }
}
