// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bos.form.events.ClosedCallBackEvent;

/** A command that hears the form it opened (action id = its number) close. */
public interface IGanttCommandClosedCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
