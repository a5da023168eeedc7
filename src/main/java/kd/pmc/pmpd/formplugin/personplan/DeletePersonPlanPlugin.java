/*
 * Form plugin that subscribes to clicks on the btnok control; its new-data and click hooks only
 * pass the event on to the base form plugin.
 */
package kd.pmc.pmpd.formplugin.personplan;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DeletePersonPlanPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }
}
