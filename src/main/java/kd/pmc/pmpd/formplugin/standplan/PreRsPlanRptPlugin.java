package kd.pmc.pmpd.formplugin.standplan;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 备机执行计划报表调整入口
 */
public class PreRsPlanRptPlugin extends AbstractReportFormPlugin {
}
