// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

/** A decorator of the row (getRowdata) of a record in a view's left tree. */
public abstract class AbstractResourceDecorator extends AbstractGanttDecorator {
}
