// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** May change the filters a view reads its tasks with, before they are read. */
public abstract class AbstractTaskFilterDecorator {
    public void decorator(List<QFilter> qFilters) {
    }
}
