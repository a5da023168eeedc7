/*
 * Report list data plugin whose query override ignores the query parameters and returns null as
 * its DataSet.
 */
package kd.pmc.pmpd.formplugin.standplan;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 备机执行计划调整详情查询
 */
public class PreRsPlanAdjustQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return null;

    }
}
