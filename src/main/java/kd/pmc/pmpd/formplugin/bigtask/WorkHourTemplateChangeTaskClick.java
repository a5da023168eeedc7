/*
 * Shows a fixed "work hour template change succeeded" notification when the big task completes,
 * ignoring the returned data.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import kd.bos.dataentity.resource.ResManager;
import kd.pmc.pmpd.common.bigtask.AbstractBigTaskClick;

public class WorkHourTemplateChangeTaskClick extends AbstractBigTaskClick {
    @Override
    protected void showSuccessMessage(Object data) {
        getMainView().showSuccessNotification(ResManager.loadKDString("工时模板变更成功。", "WorkHourTemplateChangeTaskClick_0", "mmc-pmpd-formplugin"));
    }
}
