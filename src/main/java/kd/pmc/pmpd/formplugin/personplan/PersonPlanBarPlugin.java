/*
 * List plugin that subscribes to item clicks on the toolbarap toolbar. Each overridden event
 * handler hands its event to AbstractListPlugin and adds no behaviour of its own. The three
 * private and public helpers take no part in any event.
 */
package kd.pmc.pmpd.formplugin.personplan;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PersonPlanBarPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(PersonPlanBarPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items raise item-click events only for toolbars registered here, so itemClick
        // hears only toolbarap.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Receives the toolbarap clicks registered above and passes them to the base list plugin
        // unchanged.
        super.itemClick(evt);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    private void setRoleAndAreaConmoItems(String workGroupId){

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // List filtering is left to the base plugin, so the list shows whatever filters its parent
        // applies.
        super.setFilter(e);
    }

    private void cacheTimeRange() {

    }

    public void setSlideBill(){

    }

}
