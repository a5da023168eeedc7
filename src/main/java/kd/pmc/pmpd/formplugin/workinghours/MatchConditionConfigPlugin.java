/*
 * Edits a match condition configuration held in one stored pmpd_matchcondition record, which is
 * loaded by a fixed primary key when the plugin is constructed. A new form is filled by reading
 * each of its entity's properties as the same-named boolean of that record. Each later property
 * change writes back to that record and saves it. Clicking btnok returns the chosen condition
 * values to the parent form and closes the dialog.
 */
package kd.pmc.pmpd.formplugin.workinghours;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MatchConditionConfigPlugin extends AbstractFormPlugin {

    /**
     * Kept for the plugin's life so that form edits and the stored record stay in step; it is
     * loaded at construction, before any form event.
     */
    private DynamicObject mcobj;

    public MatchConditionConfigPlugin() {
        mcobj = BusinessDataServiceHelper.loadSingle(1571763792369512448L, "pmpd_matchcondition");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // Ten values go back: customer, checklevel, checktype, trt and equipmenttype under
            // plain keys, and their s-prefixed field counterparts under s_ keys.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
            map.put("customer_id", this.getModel().getValue("customer"));
            map.put("checklevel_id", this.getModel().getValue("checklevel"));
            map.put("checktype_id", this.getModel().getValue("checktype"));
            map.put("trt", this.getModel().getValue("trt"));
            map.put("equipmenttype_id", this.getModel().getValue("equipmenttype"));
            map.put("s_customer_id", this.getModel().getValue("scustomer"));
            map.put("s_checklevel_id", this.getModel().getValue("schecklevel"));
            map.put("s_checktype_id", this.getModel().getValue("schecktype"));
            map.put("s_trt", this.getModel().getValue("strt"));
            map.put("s_equipmenttype_id", this.getModel().getValue("sequipmenttype"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectType dynamicObjectType = this.getModel().getDataEntity().getDynamicObjectType();
        for (IDataEntityProperty p : dynamicObjectType.getProperties()) {
            this.getModel().setValue(p.getName(), mcobj.getBoolean(p.getName()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Only Boolean new values are copied into the record, but the record is saved on every
        // property change, whatever the value's type.
        if (newValue instanceof Boolean)
            mcobj.set(e.getProperty().getName(), newValue);
        SaveServiceHelper.update(this.mcobj);
    }
}
