/*
 * Adds a list action for work hour estimate bills: after the updaterpthour operation,
 * updateReportHour calls WorkHourHelper.updateReportWorkHour, which is passed nothing from the
 * list.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmpd.business.workhour.WorkHourHelper;

public class WorkHourEstimateBillList extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (StringUtils.equals("updaterpthour", key)) {
           this.updateReportHour();
        }
    }

    public void updateReportHour(){
        WorkHourHelper.updateReportWorkHour();
    }
}
