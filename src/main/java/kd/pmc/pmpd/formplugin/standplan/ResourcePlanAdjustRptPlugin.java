package kd.pmc.pmpd.formplugin.standplan;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 模组计划编制与调整报表
 */
public class ResourcePlanAdjustRptPlugin extends AbstractReportFormPlugin {
}
