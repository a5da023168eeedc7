// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of a report form: the columns the plug-ins add and the hyperlink listeners. */
public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen("hyper", listener);
    }

    /** A click on a hyperlink cell of the report's rows reaches every hyperlink listener. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : this.<HyperLinkClickListener>listeners("hyper")) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }
}
