// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

/** What a report search is run with: the filter built from the report form's fields. */
public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
