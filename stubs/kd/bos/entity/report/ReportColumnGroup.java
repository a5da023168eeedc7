// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A captioned group of report columns. */
public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
