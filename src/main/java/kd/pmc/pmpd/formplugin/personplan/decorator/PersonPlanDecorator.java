/*
 * Gantt decorator that builds its model through AbstractGanttDecorator.createGanttModel unchanged.
 */
package kd.pmc.pmpd.formplugin.personplan.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;

public class PersonPlanDecorator extends AbstractGanttDecorator {

    @Override
    public void createGanttModel() {
        super.createGanttModel();
    }


    private void decorateMethod() {

    }

}
