// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bos.form.events.MessageBoxClosedEvent;

/** A command that hears the confirm it showed (callback id = its number) once the user agrees. */
public interface IGanttCommandConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent event);
}
