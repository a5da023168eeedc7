// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;

/** The base of report form plug-ins: the report view calls these around each search. */
public class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** False stops the search. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }
}
