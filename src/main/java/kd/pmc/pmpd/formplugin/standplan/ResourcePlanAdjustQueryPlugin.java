/*
 * Report list data plugin for module plan details; query takes the filter and extra parameters but
 * returns null.
 */
package kd.pmc.pmpd.formplugin.standplan;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 模组计划详情
 */
public class ResourcePlanAdjustQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam filter, Object params) throws Throwable {


        return null;
    }



}
