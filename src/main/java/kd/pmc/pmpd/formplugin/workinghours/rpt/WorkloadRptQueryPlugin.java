/*
 * Supplies the workload report's rows by passing the query parameters to
 * WorkloadRptQueryHelper.getWorkLoadData and returning the DataSet it builds.
 */
package kd.pmc.pmpd.formplugin.workinghours.rpt;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.pmc.pmpd.formplugin.helper.WorkloadRptQueryHelper;

public class WorkloadRptQueryPlugin  extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object arg) throws Throwable {

        return WorkloadRptQueryHelper.getWorkLoadData(param);
    }
}
