/*
 * Report form plugin with no behavior of its own beyond the base class.
 */
package kd.pmc.pmpd.formplugin.base;

import kd.bos.report.plugin.AbstractReportFormPlugin;

public class TestReportPlugin extends AbstractReportFormPlugin {
}
