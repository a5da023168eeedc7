// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** The query plug-in of a report: the report view hands it the search's parameter and reads its rows. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
